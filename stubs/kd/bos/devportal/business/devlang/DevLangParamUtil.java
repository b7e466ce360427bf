// Stand-in of the platform's development-language parameter: setting "devLang", zh_CN by default.
package kd.bos.devportal.business.devlang;

import kd.bos.host.Host;

public class DevLangParamUtil {
    public static String getDefaultLang() {
        return Host.setting("devLang", "zh_CN");
    }
}
