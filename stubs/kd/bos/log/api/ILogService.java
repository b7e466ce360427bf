// Stand-in of the platform's operation log service: the records it gets are the output's services.operationLog.
package kd.bos.log.api;

import kd.bos.host.Host;

public interface ILogService {
    void addLog(OpLogAppInfo info);

    static ILogService host() {
        return info -> Host.serviceList("operationLog").add(info);
    }
}
