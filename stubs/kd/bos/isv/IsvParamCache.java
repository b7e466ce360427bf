// Stand-in of the platform's per-request ISV parameter flag.
package kd.bos.isv;

public class IsvParamCache {
    private static final ThreadLocal<Boolean> PARAM = new ThreadLocal<>();

    public static void setIsvParam(boolean value) {
        PARAM.set(value);
    }

    public static boolean getIsvParam() {
        return Boolean.TRUE.equals(PARAM.get());
    }

    public static void remove() {
        PARAM.remove();
    }
}
