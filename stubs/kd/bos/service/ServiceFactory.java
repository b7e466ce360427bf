// Stand-in of the platform's service locator: the services the host provides, by name or by interface.
package kd.bos.service;

import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.mservice.svc.attach.IAttachmentMetaProxy;
import kd.bos.mservice.svc.picture.IPictureMetaProxy;

public class ServiceFactory {
    public static Object getService(String name) {
        if ("IAttachmentMetaProxy".equals(name)) {
            return (IAttachmentMetaProxy) () -> AttachmentField.class;
        }
        if ("IPictureMetaProxy".equals(name)) {
            return (IPictureMetaProxy) () -> PictureField.class;
        }
        if ("ProductSettingService".equals(name)) {
            return new kd.bos.product.ProductSettingService();
        }
        if ("MetadataLogService".equals(name)) {
            return new kd.bos.service.metadata.MetadataLogService();
        }
        if ("IInteService".equals(name)) {
            return kd.bos.inte.api.IInteService.host();
        }
        if ("ILogService".equals(name)) {
            return kd.bos.log.api.ILogService.host();
        }
        if ("PermissionService".equals(name)) {
            return kd.bos.permission.api.PermissionService.host();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) getService(type.getSimpleName());
    }
}
