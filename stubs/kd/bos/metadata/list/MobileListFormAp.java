// Stand-in of the platform's mobile list form root element.
package kd.bos.metadata.list;

public class MobileListFormAp extends ListFormAp {
}
