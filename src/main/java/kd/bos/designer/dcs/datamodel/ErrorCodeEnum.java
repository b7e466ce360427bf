/*
 * Maps DCS result codes, held as strings such as "303", to localized error text. Each constant
 * pairs a code with a MultiLangEnumBridge that carries default Chinese text, a resource key and a
 * project name. getMessageByCode scans the constants for a matching code and resolves its text,
 * while the getters and setters read and change the shared constant itself.
 */
package kd.bos.designer.dcs.datamodel;

import kd.bos.servicehelper.org.model.MultiLangEnumBridge;

public enum ErrorCodeEnum {
    CODE_401("401", new MultiLangEnumBridge("未登录Git账号", "ErrorCodeEnum_0",
            "bos-designer-plugin")),
    CODE_403("403", new MultiLangEnumBridge("当前用户无权调用该功能（不属于项目参与者或不属于项目管理员）", "ErrorCodeEnum_1",
            "bos-designer-plugin")),
    CODE_404("404", new MultiLangEnumBridge("元数据未找到", "ErrorCodeEnum_2",
            "bos-designer-plugin")),
    CODE_405("405", new MultiLangEnumBridge("接口调用异常", "ErrorCodeEnum_3",
            "bos-designer-plugin")),
    CODE_408("408", new MultiLangEnumBridge("网络异常，稍后重试", "ErrorCodeEnum_4",
            "bos-designer-plugin")),
    CODE_301("301", new MultiLangEnumBridge("元数据签出时，当前数据中心版本的元数据版本要比仓库内的高", "ErrorCodeEnum_5",
            "bos-designer-plugin")),
    CODE_302("302", new MultiLangEnumBridge("签入时的分支与签出分支已经产生变化，需要提示用户是否确认提交", "ErrorCodeEnum_6",
            "bos-designer-plugin")),
    CODE_303("303", new MultiLangEnumBridge("元数据已被其他人签出", "ErrorCodeEnum_7",
            "bos-designer-plugin")),
    CODE_304("304", new MultiLangEnumBridge("元数据已被管理员强制签入", "ErrorCodeEnum_8",
            "bos-designer-plugin")),
    CODE_305("305", new MultiLangEnumBridge("当前配置的默认分支已被删除，请管理员进入协同开发云-项目管理界面配置分支", "ErrorCodeEnum_9",
            "bos-designer-plugin")),
    CODE_407("407", new MultiLangEnumBridge("GIT仓库存在相同编码", "ErrorCodeEnum_11",
            "bos-designer-plugin")),
    CODE_501("501", new MultiLangEnumBridge("当前元数据未被已关联的项目管控", "ErrorCodeEnum_10",
            "bos-designer-plugin"));

    private String code;
    private MultiLangEnumBridge message;

    ErrorCodeEnum(String code, MultiLangEnumBridge message) {
        this.code = code;
        this.message = message;
    }
    ErrorCodeEnum(String code) {
        this.code = code;
    }

    /**
     * Linear search in declaration order, calling equals on the stored code, so a null argument
     * simply fails to match. For example, "303" returns the CODE_303 text, while "200" or null
     * returns null. If two constants held the same code, the first one declared would win.
     */
    public static String getMessageByCode(String code) {
        for (ErrorCodeEnum errorCodeEnum : values()) {
            if (errorCodeEnum.getCode().equals(code)) {
                return errorCodeEnum.getMessage();
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    /**
     * Enum constants are singletons, so setCode changes the code for every user and changes what
     * getMessageByCode matches afterwards.
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The bridge's loadKDString runs on every call; nothing is cached in the enum.
     */
    public String getMessage() {
        return message.loadKDString();
    }

    /**
     * Like setCode, this replaces the text of the shared constant for all later getMessage and
     * getMessageByCode calls.
     */
    public void setMessage(MultiLangEnumBridge message) {
        this.message = message;
    }
}
