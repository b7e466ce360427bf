// Stand-in of the platform's bill-type layout lookup, over the bos_billtype rows of the business-data store.
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class ORMUtil {
    /** The layout form of a bill type: {formId, isMobFormId}; its mobile layout ("mobformid") when asked and set, else "formid". */
    public static Map<String, String> getFormIdByBillTypeId(long billTypeId, boolean isMob) {
        Map<String, String> result = new HashMap<>();
        DynamicObject billType = Host.data().load("bos_billtype", billTypeId);
        if (billType == null) {
            return result;
        }
        String mobFormId = billType.getString("mobformid");
        boolean mob = isMob && mobFormId != null && !mobFormId.isEmpty();
        result.put("formId", mob ? mobFormId : billType.getString("formid"));
        result.put("isMobFormId", String.valueOf(mob));
        return result;
    }
}
