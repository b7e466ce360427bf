// Stand-in of the platform's query list form root element.
package kd.bos.metadata.list;

public class QueryListFormAp extends ListFormAp {
}
