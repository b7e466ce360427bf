// Stand-in of the platform's app metadata service: an app's metadata from its bos_devportal_bizapp row.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Host;
import kd.bos.metadata.devportal.AppMetadata;

/**
 * withRuntime is ignored and only id, name and cloud id are filled, unlike the platform's full app
 * metadata.
 */
public class AppMetaServiceHelper {
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withRuntime) {
        DynamicObject app = Host.data().load("bos_devportal_bizapp", appId);
        if (app == null) {
            return null;
        }
        AppMetadata meta = new AppMetadata();
        meta.setId(appId);
        Object name = app.get("name");
        meta.setName(name instanceof LocaleString ? (LocaleString) name : new LocaleString(name == null ? null : name.toString()));
        DynamicObject cloud = app.getDynamicObject("bizcloud");
        meta.setBizCloudID(cloud == null ? null : String.valueOf(cloud.getPkValue()));
        return meta;
    }
}
