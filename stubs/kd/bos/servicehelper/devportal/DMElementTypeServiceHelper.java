// Stand-in of the platform's element-type service: the bill functions offered to an app.
package kd.bos.servicehelper.devportal;

import kd.bos.entity.function.FunctionTypes;

public class DMElementTypeServiceHelper {
    public static FunctionTypes loadBillFuncTypes(String appId) {
        return FunctionTypes.get();
    }
}
