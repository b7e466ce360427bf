// Stand-in of the platform's runtime facts: which cloud is the platform's own (setting "bosCloudId").
package kd.bos.entity;

import kd.bos.host.Host;

public class BOSRuntime {
    public static boolean isBOSCloud(String cloudId) {
        return cloudId != null && cloudId.equals(Host.setting("bosCloudId", "83bfebc8000017ac"));
    }
}
