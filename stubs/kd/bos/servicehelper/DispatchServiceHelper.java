// Stand-in of the platform's remote service dispatcher. PluginFormService.getAnnotatedPlugin loads the plug-in
// class and reads its SdkPlugin name as the description; a class that does not load gives CLASS_NOT_FOUND_EXCEPTION.
package kd.bos.servicehelper;

import kd.bos.entity.plugin.annotation.AnnotatedPlugin;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.sdk.annotation.SdkPlugin;

public class DispatchServiceHelper {
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        if ("PluginFormService".equals(serviceName) && "getAnnotatedPlugin".equals(methodName)) {
            return getAnnotatedPlugin(String.valueOf(args[0]));
        }
        throw new UnsupportedOperationException("service " + serviceName + "." + methodName + " is not in the stand-in");
    }

    private static GenericServiceResult<AnnotatedPlugin> getAnnotatedPlugin(String className) {
        Class<?> cls;
        try {
            cls = Class.forName(className.trim());
        } catch (ClassNotFoundException | LinkageError e) {
            return GenericServiceResult.error(ResultCodeEnum.CLASS_NOT_FOUND_EXCEPTION, className);
        }
        AnnotatedPlugin plugin = new AnnotatedPlugin();
        plugin.setClassName(cls.getName());
        SdkPlugin a = cls.getAnnotation(SdkPlugin.class);
        plugin.setDescription(a == null ? null : a.name());
        return GenericServiceResult.success(plugin);
    }
}
