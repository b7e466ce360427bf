// Stand-in of the platform's VoucherNoListColumnAp list column element.
package kd.bos.metadata.list;

public class VoucherNoListColumnAp extends ListColumnAp {
}
