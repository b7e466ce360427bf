// Stand-in of the platform's bill type service, over the bos_billtype rows of the business-data store.
package kd.bos.servicehelper.billtype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class BillTypeServiceHelper {
    /** A form renamed from oldFormId to newFormId: the bill types of the old form move to the new one. */
    public static void updateBillTypeFormId(String newFormId, String oldFormId) {
        for (DynamicObject row : Host.data().query("bos_billtype", new QFilter("formid", "=", oldFormId))) {
            row.set("formid", newFormId);
            Host.data().save("bos_billtype", row);
        }
    }
}
