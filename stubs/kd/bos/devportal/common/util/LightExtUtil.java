// Stand-in of the platform's light-extension helper: the tip shown where light extensions are not allowed.
package kd.bos.devportal.common.util;

import kd.bos.dataentity.resource.ResManager;

public class LightExtUtil {
    /** Whether the form is a light product: its stored design carries a LightExt marker. */
    public static boolean isLightExt(String formId) {
        java.util.Map<String, Object> form = kd.bos.host.Host.meta().getForm(formId);
        return form != null && form.get("LightExt") != null;
    }

    public static String getTipsInDev() {
        return ResManager.loadKDString("轻制品仅支持在开发环境编辑。", "LightExtUtil_1", "bos-devportal-common");
    }

    public static String getTipsInLightExt() {
        return ResManager.loadKDString("当前环境不支持轻扩展测试。", "LightExtUtil_0", "bos-devportal-common");
    }
}
