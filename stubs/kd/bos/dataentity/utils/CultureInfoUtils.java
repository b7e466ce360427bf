// Stand-in of the platform's culture helper.
package kd.bos.dataentity.utils;

public class CultureInfoUtils {
    public static String getDefaultLCId() {
        return "zh_CN";
    }
}
