// Stand-in of the platform's card list column element.
package kd.bos.metadata.list;

public class CardListColumnAp extends ListColumnAp {
}
