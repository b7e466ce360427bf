/*
 * Backs a check-in dialog. Clicking "btnok" requires a non-blank check-in note, then checks in the
 * metadata that the opener passed as custom params, with the note as the check-in message. The
 * result goes back to the parent as JSON, and the dialog then closes.
 */
package kd.bos.designer.dcs.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DCSCheckInPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // The key is lower-cased, so the button matches in any case.
        String key = source.getKey().toLowerCase();
        if ("btnok".equals(key)) {
            // 签入
            btnOk();
        }
    }

    private void btnOk() {
        // 获取签入的元数据内容以及签入的编码

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String checkInNote = (String) this.getModel().getValue("checkinnote");
        // A blank note keeps the dialog open and makes no DCS call.
        if (StringUtils.isBlank(checkInNote)) {
            getView().showTipNotification(ResManager.loadKDString("请填写签入备注信息。",
                    "DCSCheckInPlugin_0", "bos-designer-plugin"));
            return;
        }
        customParams.put("description", checkInNote);

        // The custom params must supply "metaXml", "number", "cloudNumber" and "appNumber"; the
        // type is always "meta".
        Map<String, Object> resultMap = DCSApiHandleUtil.checkIn((String) customParams.get("metaXml"),
                (String) customParams.get("number"), "meta", (String) customParams.get("cloudNumber"),
                (String) customParams.get("appNumber"), checkInNote);

        // 成功、失败消息，失败原因
        this.getView().returnDataToParent(SerializationUtils.toJsonString(resultMap));
        // The result map is returned to the parent whether the check-in succeeded or failed, so
        // the parent reads success and message from the JSON.
        this.getView().close();
    }
}
