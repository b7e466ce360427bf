// Stand-in of the platform's business-cloud service: clouds are the rows of the business store "bos_devportal_bizcloud".
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;

public class BizCloudServiceHelp {
    public static DynamicObjectCollection getAllBizClouds() {
        DynamicObjectCollection clouds = new DynamicObjectCollection();
        clouds.addAll(Host.data().query("bos_devportal_bizcloud"));
        return clouds;
    }

    public static DynamicObject getBizCloudByID(String cloudId) {
        return Host.data().load("bos_devportal_bizcloud", cloudId);
    }

    /** The cloud of an app (its bizcloud), or null for an unknown app. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = Host.data().load("bos_devportal_bizapp", appId);
        DynamicObject cloud = app == null ? null : app.getDynamicObject("bizcloud");
        return cloud == null ? null : getBizCloudByID(String.valueOf(cloud.getPkValue()));
    }
}
