/*
 * Dialog for viewing or editing a large text value handed over by a parent page. The text comes
 * from the "largeTextValue" custom parameter, and a true "lock" parameter makes the dialog
 * read-only. Each field postback measures the value in UTF-8 bytes against a configured limit and
 * records any failure in the page cache. OK then either passes the recorded size to the capacity
 * limiter or returns the text to the parent and closes.
 */
package kd.bos.designer.property;

import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Locale;

import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;
import kd.bos.config.RateLimiterConfiguration;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class LargeTextEditPlugin extends AbstractFormPlugin {
    private String textAreaFieldKey = "textareafield";

    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        this.addClickListeners(new String[] {BTN_OK});

        // Without a parent page the result has nowhere to go, so the dialog shows an error and
        // closes.
        if (this.getView().getFormShowParameter().getParentPageId() == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("本页面作为大文本编辑页面，不能单独打开。", "LargeTextEditPlugin_0", "bos-designer-plugin", new Object[0]));
            this.getView().close();
            return;
        }
        // A null "lock" leaves the dialog editable. A true "lock" disables the text, hides OK and
        // relabels the cancel button through the client view proxy.
        if (this.getView().getFormShowParameter().getCustomParam("lock") != null && (Boolean)this.getView().getFormShowParameter().getCustomParam("lock")) {
            this.getView().setEnable(Boolean.FALSE, new String[] {textAreaFieldKey});
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_OK});
            IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty("btncancel", "text", ResManager.loadKDString("关闭", "LargeTextEditPlugin_2", "bos-designer-plugin", new Object[0]));
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object value = e.getValue();
        // A failure sets the flag. A success removes both the flag and the recorded size, so
        // shortening the text afterwards lets OK through again.
        boolean checkValueSize = checkValueSize(value);
        if (!checkValueSize) {
            this.getPageCache().put("checkValueFail", "true");
        } else {
            this.getPageCache().remove("checkValueFail");
            this.getPageCache().remove("checkValueSize");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().getModel().setValue(textAreaFieldKey, this.getView().getFormShowParameter().getCustomParams().get("largeTextValue"));
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button)evt.getSource();
        String fieldKey = btn.getKey().toLowerCase(Locale.ENGLISH);
        switch (fieldKey) {
            case BTN_OK:
                String checkValueFail = getPageCache().get("checkValueFail");
                if (StringUtils.isNotBlank(checkValueFail) && "true".equals(checkValueFail)) {
                    String message = String.format(ResManager.getKDString("LargeTextEditPlugin_3", "bos-designer-plugin"), getLimitSizeDisplay());
                    // checkValueSize always stores the size before a failure sets the flag, so the
                    // parse has a value to read.
                    String checkValueSize = getPageCache().get("checkValueSize");
                    CapacityScene scene = new CapacityScene("bos_largetext_post_limitsize",
                        ResManager.loadKDString("大文本类控件返回字节大小限流", "LargeTextEditPlugin_4", "bos-designer-plugin", new Object[0]),
                        RateLimiterConfiguration.get().getLargeTextPostLimitSize(), true, true, true);
                    // Passes the recorded byte size to the limiter for a scene whose limit is the
                    // configured size; the return keeps the dialog open.
                    CapacityLimiter.limit(scene, Integer.parseInt(checkValueSize), "");
                    return;
                }
                // Returns the model's current value rather than the last postback value.
                Object obj = this.getView().getModel().getValue(textAreaFieldKey);
                this.getView().returnDataToParent(obj);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Null and non-string values always pass. Strings are measured in UTF-8 bytes, so three CJK
     * characters count as 9 bytes, and only a size strictly above the limit fails.
     */
    private boolean checkValueSize(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > RateLimiterConfiguration.get().getLargeTextPostLimitSize()) {
                this.getPageCache().put("checkValueSize", String.valueOf(bytes.length));
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Only the exact configured value tested here gets the fixed MB label; any other limit is
     * shown in bytes, for example 1048576 becomes "【1048576】B".
     */
    private String getLimitSizeDisplay() {
        int largeTextPostLimitSize = RateLimiterConfiguration.get().getLargeTextPostLimitSize();
        if (largeTextPostLimitSize == 20971520) {
            return "【20】MB";
        }
        return String.format("【%s】B", largeTextPostLimitSize);
    }

}
