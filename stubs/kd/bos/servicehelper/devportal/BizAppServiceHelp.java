// Stand-in of the platform's business app service: the apps (bos_devportal_bizapp rows) of clouds.
package kd.bos.servicehelper.devportal;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {
    public static DynamicObjectCollection getAllBizAppsByCloudID(List<String> cloudIds) {
        DynamicObjectCollection apps = new DynamicObjectCollection(Host.data().type("bos_devportal_bizapp"), null);
        apps.addAll(Host.data().query("bos_devportal_bizapp", new QFilter("bizcloud", "in", cloudIds)));
        return apps;
    }

    public static DynamicObjectCollection getAllBizAppsByCloudID(String cloudId) {
        return getAllBizAppsByCloudID(Collections.singletonList(cloudId));
    }
}
