// Stand-in of the platform's show parameter: form id, page ids, open style, custom params and close callback.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String rootPageId;
    private String caption;
    private boolean showClose = true;
    private String appId;
    private String serviceAppId;
    private String checkRightAppId;
    private boolean hasRight;
    private boolean showTitle = true;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private FormConfig formConfig = new FormConfig();
    private kd.bos.bill.OperationStatus status;
    private boolean showFullScreen;
    private Map<String, Object> clientParams = new LinkedHashMap<>();

    /** A show parameter from a map: formId, and the remaining entries as custom params. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if ("formId".equals(e.getKey())) {
                p.setFormId((String) e.getValue());
            } else {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(String key, Object value) {
        customParams.put(key, value);
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    /** The status the page opens in; unset, a bill with a pkId loads it. */
    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    /**
     * What a run prints of this parameter besides its custom params: client params, full screen, granted right,
     * parent form id and inline size when they are set; none for a plain form.
     */
    public Map<String, Object> shownDetails() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (!clientParams.isEmpty()) {
            m.put("clientParams", clientParams);
        }
        if (showFullScreen) {
            m.put("showFullScreen", true);
        }
        if (hasRight) {
            m.put("hasRight", true);
        }
        if (parentFormId != null) {
            m.put("parentFormId", parentFormId);
        }
        if (openStyle.getInlineStyleCss() != null) {
            m.put("width", openStyle.getInlineStyleCss().getWidth());
            m.put("height", openStyle.getInlineStyleCss().getHeight());
        }
        return m.isEmpty() ? null : m;
    }

    public boolean isShowFullScreen() {
        return showFullScreen;
    }

    public void setShowFullScreen(boolean showFullScreen) {
        this.showFullScreen = showFullScreen;
    }

    /** Parameters for the client side of the opened form. */
    public Map<String, Object> getClientParams() {
        return clientParams;
    }

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }

    private String settingKey;

    /** The key of the user's settings of this form: given, else the form id's ".FormSetting". */
    public String getSettingKey() {
        return settingKey != null || formId == null ? settingKey : formId + ".FormSetting";
    }

    public void setSettingKey(String settingKey) {
        this.settingKey = settingKey;
    }
}
