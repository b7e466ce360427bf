// Stand-in of the platform's environment type check: setting "productEnvIgnoreKingDeeIsv".
package kd.bos.metadata.devportal;

import kd.bos.host.Host;

public class EnvTypeHelper {
    public static boolean isProductEnvIgnoreKingDeeIsv() {
        return Boolean.TRUE.equals(Host.setting("productEnvIgnoreKingDeeIsv", true));
    }
}
