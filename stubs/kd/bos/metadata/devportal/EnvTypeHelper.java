// Stand-in of the platform's environment type check: setting "productEnvIgnoreOwnerIsv".
package kd.bos.metadata.devportal;

import kd.bos.host.Host;

public class EnvTypeHelper {
    public static boolean isProductEnvIgnoreKingDeeIsv() {
        return Boolean.TRUE.equals(Host.setting("productEnvIgnoreOwnerIsv", true));
    }

    /** Whether this is a production environment: setting "productEnv". */
    public static boolean isProductEnv() {
        return Boolean.TRUE.equals(Host.setting("productEnv", false));
    }

    /** Whether the tenant is being deployed: setting "tenantDeploying". */
    public static boolean isCurrentTenantDeploying() {
        return Boolean.TRUE.equals(Host.setting("tenantDeploying", false));
    }
}
