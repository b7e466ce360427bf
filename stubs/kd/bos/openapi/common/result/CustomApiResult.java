// Stand-in of the platform's open-API result: status, error code, message and data.
package kd.bos.openapi.common.result;

public class CustomApiResult {
    private boolean status;
    private String errorCode;
    private String message;
    private Object data;

    public static CustomApiResult success(Object data) {
        CustomApiResult r = new CustomApiResult();
        r.status = true;
        r.errorCode = "0";
        r.data = data;
        return r;
    }

    public static CustomApiResult fail(String errorCode, String message) {
        CustomApiResult r = new CustomApiResult();
        r.errorCode = errorCode;
        r.message = message;
        return r;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
