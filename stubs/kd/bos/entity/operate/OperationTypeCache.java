// Stand-in of the platform's operation type cache.
package kd.bos.entity.operate;

import kd.bos.servicehelper.devportal.DMElementTypeServiceHelper;

public class OperationTypeCache {
    /** Whether the platform's operation type works on a bill's data: it has an operation service. */
    public static boolean isEntityOperation(String opType) {
        OperationType type = DMElementTypeServiceHelper.loadOperationTypes("bos").get(opType);
        return type != null && type.getOpServiceClass() != null && !type.getOpServiceClass().isEmpty();
    }
}
