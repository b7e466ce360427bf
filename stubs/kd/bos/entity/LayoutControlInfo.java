// Stand-in of the platform's layout-control switch: how a bill chooses its layout (setting "layoutControl":
// "billType", "layoutSchemeAndBillType", or anything else for the layout scheme alone).
package kd.bos.entity;

import kd.bos.host.Host;

public class LayoutControlInfo {
    public static boolean isBillTypeLayout() {
        return "billType".equals(Host.setting("layoutControl", ""));
    }

    public static boolean isPriorityByLayoutSchemeAndBillType() {
        return "layoutSchemeAndBillType".equals(Host.setting("layoutControl", ""));
    }
}
