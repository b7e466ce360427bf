// Stand-in of the platform's currency field element: a basedata field of currencies.
package kd.bos.metadata.entity.businessfield;

public class CurrencyField extends BasedataField {
}
