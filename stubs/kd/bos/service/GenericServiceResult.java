// Stand-in of the platform's result of a remote service call: success, code, message and data.
package kd.bos.service;

public class GenericServiceResult<T> {
    private Boolean success;
    private String code;
    private String message;
    private T data;

    public static <T> GenericServiceResult<T> success(T data) {
        GenericServiceResult<T> r = new GenericServiceResult<>();
        r.success = true;
        r.code = ResultCodeEnum.SUCCESS.getCode();
        r.data = data;
        return r;
    }

    public static <T> GenericServiceResult<T> error(ResultCodeEnum code, String message) {
        GenericServiceResult<T> r = new GenericServiceResult<>();
        r.success = false;
        r.code = code.getCode();
        r.message = message;
        return r;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
