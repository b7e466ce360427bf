/*
 * Backs a multi-line text editor for three designer properties: default value, empty-text tip and
 * locked empty tip. Opening is cancelled for any other property name. Otherwise the incoming value
 * is loaded into the value field, and the field's caption is switched to match the property being
 * edited. On return, the item id, meta type, property name and text are sent back to the parent
 * form and the dialog closes.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;

public class MultiLineTextValuePlugin extends AbstractPropertyPlugin {
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String DEFVALUE = "DefValue";
    private static final String EMPTYTEXT = "EmptyText";
    private static final String LOCKEDEMPTYTIP = "LockedEmptyTip";

    /**
     * Cancelling here stops the form from opening, so any property name other than the three
     * constants never reaches the handlers below.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter fsp = e.getFormShowParameter();
        String propertyName = (String) fsp.getCustomParam(PROPERTY_NAME);
        if (DEFVALUE.equals(propertyName)
                || EMPTYTEXT.equals(propertyName)
                || LOCKEDEMPTYTIP.equals(propertyName)) {
            return;
        }
        e.setCancel(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A null incoming value leaves the field as the model created it.
        Object value = new PropertyEditHelper().getParamValue(getView(), "value");
        if (value != null) {
            getModel().setValue("value", value);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        PropertyEditHelper helper = new PropertyEditHelper();
        IFormView view = getView();
        String propertyName = (String) helper.getParamValue(view, PROPERTY_NAME);
        if (StringUtils.isBlank(propertyName)) {
            return;
        }

        // Case matching is exact, as in preOpenForm; a blank name has already exited before the
        // switch.
        switch (propertyName) {
            case DEFVALUE:
                defValueSet(helper);
                break;
            case EMPTYTEXT:
                emptyTextSet(helper);
                break;
            case LOCKEDEMPTYTIP:
                lockedEmptyTipSet(helper);
                break;
            default:
                break;
        }
    }

    /**
     * For the default value, the edited item's MaxLength, when present, is passed along with the
     * caption as maxlength in the value field's item metadata.
     */
    private void defValueSet(PropertyEditHelper helper) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("caption", ResManager.getLocaleString("\u7f3a\u7701\u503c", "MultiLineTextValuePlugin_0", BOS_DESIGNER_PLUGIN));
        Map<String, Object> item = helper.getItem(getView());
        if (item != null) {
            Object maxLength = item.get("MaxLength");
            if (maxLength != null) {
                Map<String, Object> itemMeta = new HashMap<>();
                itemMeta.put("maxlength", maxLength);
                meta.put("item", itemMeta);
            }
        }
        getView().updateControlMetadata("value", meta);
    }

    private void emptyTextSet(PropertyEditHelper helper) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("caption", ResManager.getLocaleString("\u4e3a\u7a7a\u63d0\u793a\u4fe1\u606f", "MultiLineTextValuePlugin_1", BOS_DESIGNER_PLUGIN));
        getView().updateControlMetadata("value", meta);
    }

    private void lockedEmptyTipSet(PropertyEditHelper helper) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("caption", ResManager.getLocaleString("\u9501\u5b9a\u4e3a\u7a7a\u63d0\u793a\u4fe1\u606f", "MultiLineTextValuePlugin_2", BOS_DESIGNER_PLUGIN));
        getView().updateControlMetadata("value", meta);
    }

    @Override
    protected void returnData() {
        PropertyEditHelper helper = new PropertyEditHelper();
        IFormView view = getView();
        Map<String, Object> para = new HashMap<>();
        para.put("itemId", helper.getParamValue(view, "itemId"));
        para.put("metaType", helper.getParamValue(view, "metaType"));
        para.put("propertyName", helper.getParamValue(view, "propertyName"));
        // A null value is left out of the map rather than sent as null.
        String value = (String) getModel().getValue("value");
        if (value != null) {
            para.put("value", value);
        }

        getView().returnDataToParent(para);
        getView().close();
    }

}
