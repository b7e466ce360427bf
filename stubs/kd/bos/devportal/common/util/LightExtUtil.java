// Stand-in of the platform's light-extension helper: the tip shown where light extensions are not allowed.
package kd.bos.devportal.common.util;

import kd.bos.dataentity.resource.ResManager;

public class LightExtUtil {
    public static String getTipsInLightExt() {
        return ResManager.loadKDString("当前环境不支持轻扩展测试。", "LightExtUtil_0", "bos-devportal-common");
    }
}
