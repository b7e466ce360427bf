// Stand-in of the platform's "in" list limit: the most values one "in" condition takes (setting "inMaxSize").
package kd.bos.orm.query.hugein;

import kd.bos.host.Host;

public class HugeInConfig {
    public static int inMaxSize() {
        return Integer.parseInt(String.valueOf(Host.setting("inMaxSize", 1000)));
    }
}
