// Stand-in of the platform's product settings: the apps the product leaves out are setting "productAppBlacklist".
package kd.bos.product;

import java.util.Collections;
import java.util.List;

import kd.bos.host.Host;

public class ProductSettingService {
    public List<String> getAppIdBlackList() {
        return Host.setting("productAppBlacklist", Collections.<String>emptyList());
    }
}
