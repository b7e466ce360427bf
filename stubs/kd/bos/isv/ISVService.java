// Stand-in of the platform's ISV service: the current developer's id is setting "currentIsv".
package kd.bos.isv;

import kd.bos.host.Host;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(Host.setting("currentIsv", (String) null));
    }
}
