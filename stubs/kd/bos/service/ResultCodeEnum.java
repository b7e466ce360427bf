// Stand-in of the platform's result codes of remote services.
package kd.bos.service;

public enum ResultCodeEnum {
    SUCCESS("0"), CLASS_NOT_FOUND_EXCEPTION("ClassNotFoundException"), ERROR("1");

    private final String code;

    ResultCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
