/*
 * Edit-page plugin for business extension plugin records, driven by the form lifecycle and sharing
 * only the data model. New records get the current ISV id in the isv field, and a blank plugin
 * type is set to "0" after load. Each save first stamps the current time into version. After
 * successful enable or disable operations, an operation log entry names the record's bill number.
 */
package kd.bos.designer.bizextplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * @Description 业务扩展插件bos_bizextplugin编辑页面插件
 */
public class BizExtPluginEdit extends AbstractBillPlugIn {

    private static final String KEY_PLUGIN_TYPE = "plugintype";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private final static Log LOG = LogFactory.getLog(BizExtPluginEdit.class);

    /**
     * 数据初始化：isv默认为当前ISV
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The ISV id comes from the current ISV context, so every new record starts owned by the
        // ISV the designer runs as.
        String currentIsv = ISVService.getISVInfo().getId();
        this.getModel().setValue("isv", currentIsv);
    }

    /**
     * Records loaded with no plugin type default to "0", so later logic always sees a value.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 默认配插件
        String type = (String) this.getModel().getValue(KEY_PLUGIN_TYPE);
        if (StringUtils.isBlank(type)) {
            this.getModel().setValue(KEY_PLUGIN_TYPE, "0");
            // Clearing the dirty flag keeps the filled-in default alone from counting as an
            // unsaved user change.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * The check is on the operation type, not the operate key, so any operation whose type is
     * "save" refreshes version before it runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // 保存时更新版本号
        if (StringUtils.equals("save", op.getType())) {
            // getTime gives epoch milliseconds, so a record saved later gets a larger version
            // number than one saved earlier.
            this.getModel().setValue("version", TimeServiceHelper.now().getTime());
        }
    }

    /**
     * A log entry is written only when the operation succeeded and the record has a bill number;
     * the operate key then chooses between the enable and disable texts.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String value = (String) this.getModel().getValue("billno");
        if (StringUtils.isNotBlank(value) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            FormOperate op = (FormOperate) args.getSource();
            if (StringUtils.equals("enable", op.getOperateKey())) {
                MultiLangEnumBridge opName = new MultiLangEnumBridge("启用", "BizExtPluginEdit_0", "bos-designer-plugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("%s，启用成功", "BizExtPluginEdit_1", "bos-designer-plugin");
                // The bill number is passed as the argument that fills the %s in the description
                // template.
                AppUtils.addOpLog("bos_bizextplugin", "enable", "bos_bizextplugin", "1", opName, opDesc, new String[]{value});
            } else if (StringUtils.equals("disable", op.getOperateKey())) {
                MultiLangEnumBridge opName = new MultiLangEnumBridge("禁用", "BizExtPluginEdit_2", "bos-designer-plugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("%s，禁用成功", "BizExtPluginEdit_3", "bos-designer-plugin");
                AppUtils.addOpLog("bos_bizextplugin", "disable", "bos_bizextplugin", "1", opName, opDesc, new String[]{value});
            }
        }
    }

}
