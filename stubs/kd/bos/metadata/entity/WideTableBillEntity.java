// Stand-in of the platform's wide-table bill entity element.
package kd.bos.metadata.entity;

public class WideTableBillEntity extends BillEntity implements IWideTableMainEntity {
}
