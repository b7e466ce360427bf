// Stand-in of the platform's ApproverListColumnAp list column element.
package kd.bos.metadata.list;

public class ApproverListColumnAp extends ListColumnAp {
}
