// Stand-in of the platform's modifier field element.
package kd.bos.metadata.entity.businessfield;

public class ModifierField extends BasedataField {
}
