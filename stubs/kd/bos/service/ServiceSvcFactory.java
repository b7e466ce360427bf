// Stand-in of the platform's service locator: the services the host provides, answering from its settings.
package kd.bos.service;

import kd.bos.host.Host;
import kd.bos.kflow.api.IFlowDesignService;
import kd.bos.param.service.IParameterHelperService;

public class ServiceSvcFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IParameterHelperService.class) {
            return (T) (IParameterHelperService) () -> ((Number) Host.setting("paramRootOrgId", 100000L)).longValue();
        }
        if (type == IFlowDesignService.class) {
            return (T) (IFlowDesignService) () -> Long.toString(kd.bos.host.HostDb.nextId());
        }
        return null;
    }
}
