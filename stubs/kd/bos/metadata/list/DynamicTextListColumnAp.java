// Stand-in of the platform's DynamicTextListColumnAp list column element.
package kd.bos.metadata.list;

public class DynamicTextListColumnAp extends ListColumnAp {
}
