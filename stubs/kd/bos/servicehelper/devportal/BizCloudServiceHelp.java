// Stand-in of the platform's business-cloud service: clouds are the rows of the business store "bos_devportal_bizcloud".
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;

public class BizCloudServiceHelp {
    public static DynamicObjectCollection getAllBizClouds() {
        DynamicObjectCollection clouds = new DynamicObjectCollection();
        clouds.addAll(Host.data().query("bos_devportal_bizcloud"));
        return clouds;
    }
}
