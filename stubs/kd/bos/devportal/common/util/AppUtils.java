// Stand-in of the platform's developer-portal helpers: the operation log is a list of the run's services.
package kd.bos.devportal.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.host.Host;

public class AppUtils {
    public static void addOpLog(String formId, String opKey, String entityNumber, String opResult, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDesc, String[] args) {
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("formId", formId);
        log.put("opKey", opKey);
        log.put("entity", entityNumber);
        log.put("result", opResult);
        log.put("opName", opName.loadKDString());
        log.put("opDesc", String.format(opDesc.loadKDString(), (Object[]) args));
        Host.serviceList("opLog").add(log);
    }

    public static void addOpLog(String formId, String opKey, String entityNumber, String opResult, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDesc) {
        addOpLog(formId, opKey, entityNumber, opResult, opName, opDesc, new String[0]);
    }

    /** Whether the account's developer is the platform owner: setting "acctIsvIsOwner". */
    public static boolean acctIsvIsKingdee(boolean check) {
        return Boolean.TRUE.equals(Host.setting("acctIsvIsOwner", false));
    }

    /** Whether the current user holds the permission item on the page: setting "deniedPermissions" ["<page>/<item>"]. */
    public static boolean checkPagePermission(String pageId, String permItemId) {
        java.util.Collection<?> denied = Host.setting("deniedPermissions", java.util.Collections.emptyList());
        return !denied.contains(pageId + "/" + permItemId);
    }
}
