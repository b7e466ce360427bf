/*
 * Configures a mobile list picker from a serialized parameter supplied by the opener, then returns
 * the user's selection to the parent view. When the list shows core bill types ("bos_billtype"),
 * endSelect first checks whether the chosen bill type maps to a different mobile layout form than
 * the one the parent shows. If it does, the selection is cached in the page cache and a
 * confirmation is shown instead of returning. On confirmation, the callback reopens the parent in
 * the new layout with its main org carried over, returns the cached selection and closes the
 * picker.
 */
package kd.bos.entity.mobilelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LayoutControlInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ORMUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileList;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.parameter.MobileListParam;

/**
 * Registers itself as the list control's selection listener, so endSelect receives the rows the
 * user picks.
 */
public class MobileListF7Plugin extends AbstractMobListPlugin implements ListSelectedListener {

    /**
     * Key of the single mobile list control that initialize, registerListener and switchBilltype
     * all look up.
     */
    private static final String CONTROL_MOBILELISTAP = "mobilelistap";
    /**
     * Project key passed to ResManager when loading the localized confirmation text.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void initialize() {

        MobileList mobileList = this.getControl(CONTROL_MOBILELISTAP);

        // The opener passes the list settings as a serialized string under "mobileListParam"; when
        // it is absent or deserializes to null, the control keeps its own settings.
        String mobileListParamStr = (String) getView().getFormShowParameter().getCustomParam("mobileListParam");

        if (mobileListParamStr != null) {

            MobileListParam mobileListParam = getMobileListParam(mobileListParamStr);

            if (mobileListParam != null) {
                // Selection mode and bill form id come only from the inner list parameter; without
                // it, only the display and paging options below are applied.
                ListShowParameter listShowParameter = mobileListParam.getListShowParameter();
                if (listShowParameter != null) {
                    mobileList.setListShowParameter(listShowParameter);
                    mobileList.setMulti(listShowParameter.isMultiSelect());
                    mobileList.setBillFormId(listShowParameter.getBillFormId());
                }
                mobileList.setPrimaryField(mobileListParam.getPrimaryField());
                mobileList.setSecondField(mobileListParam.getSecondField());
                mobileList.setIconField(mobileListParam.getIconField());
                mobileList.setShowModal(mobileListParam.isShowModal());
                mobileList.setShowSearch(mobileListParam.isShowSearch());
                mobileList.setPageRow(mobileListParam.getPageRow());
                mobileList.setShowFrequent(mobileListParam.isShowFrequent());
            }
        }

        // Base initialization runs only after the control has been configured from the parameter.
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        MobileList mobileList = this.getControl(CONTROL_MOBILELISTAP);
        mobileList.addListSelectedListener(this);
        super.registerListener(e);
    }

    /**
     * DcJsonSerializer is given every entity type that can appear in the serialized graph: the
     * list parameter, its mobile subtype, the selected row collection, a single row and the outer
     * MobileListParam.
     */
    private MobileListParam getMobileListParam(String serializeString) {

        List<IDataEntityType> dataEntityTypes = new ArrayList<IDataEntityType>();
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListShowParameter.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(MobileListShowParameter.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRowCollection.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRow.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(MobileListParam.class));

        DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);

        return (MobileListParam) dcJsonSerializer.deserializeFromString(serializeString, null);
    }

    /**
     * Either hands off to the bill-type switch confirmation, or returns the selected data to the
     * parent and closes the picker.
     */
    public void endSelect(EndSelectEvent event) {
        /* BOS单据类型浮层F7，在切换单据类型的时候，如果单据类型所属的移动布局和原来不同，需要提示&跳转到新的移动布局. */
        if (this.switchBilltype(event)) {
            return;
        }

        // Reached only when no confirmation was raised; otherwise confirmCallBack returns the data
        // and closes the view later.
        this.getView().returnDataToParent(event.getData());
        this.getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Handles only the confirmation raised by prompt, whose custom value is a JSON map holding
        // "formId" and "billTypeId".
        if ("switchbilltype".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                Map<String, Object> customVauleMap =
                    (Map<String, Object>) SerializationUtils.fromJsonString(event.getCustomVaule(), Map.class);
                if (customVauleMap != null && StringUtils.isNotBlank(customVauleMap.get("formId"))) {
                    Object billTypeId = customVauleMap.get("billTypeId");
                    String formId = (String) customVauleMap.get("formId");
                    // The parent is reopened in the new layout only when a non-blank formId came
                    // back in the map.
                    this.showLayoutForm(formId, billTypeId);
                }
                // The selection cached by prompt is returned even when no layout form was shown,
                // so the parent still receives the new bill type.
                this.getView()
                    .returnDataToParent(SerializationUtils
                        .fromJsonString(getPageCache().get("billTypeClientArgs"), ListSelectedRowCollection.class));
                this.getView().close();
            } else if (event.getResult() == MessageBoxResult.Cancel) {
                this.getView().close();
            }
        }
    }

    /**
     * Returns true only when a confirmation was shown, which tells endSelect not to return the
     * data yet; every other path returns false and lets the normal return happen.
     */
    private boolean switchBilltype(EndSelectEvent event) {
        // 判断是否是BOS核心下单据类型浮层
        if (!this.isBosBilltype(event)) {
            return false;
        }
        if (!(event.getData() instanceof ListSelectedRowCollection)) {
            return false;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getData();
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        // 新的单据类型
        ListSelectedRow newValue = rows.get(0);
        String newId = newValue.getPrimaryKeyValue().toString();
        if (StringUtils.isBlank(newId)) {
            return false;
        }

        // 旧的单据类型
        String oldId = "";

        MobileList mobileList = this.getControl(CONTROL_MOBILELISTAP);
        ListShowParameter listShowParameter = mobileList.getListShowParameter();
        // originFieldKey names the parent field that holds the current bill type; without it,
        // oldId stays empty and any new id counts as a change.
        String originFieldKey = listShowParameter.getCustomParam("originFieldKey") == null ? ""
            : (String) listShowParameter.getCustomParam("originFieldKey");
        if (StringUtils.isNotBlank(originFieldKey)) {
            IFormView parentView = this.getView().getParentViewNoPlugin();
            if (parentView == null) {
                return false;
            }
            DynamicObject oldValue = (DynamicObject) parentView.getModel().getValue(originFieldKey);
            // A null old value makes oldId null, and equalsIgnoreCase(null) is false, so switching
            // from an empty bill type goes on to the layout check.
            oldId = oldValue != null ? oldValue.getPkValue().toString() : null;
        }
        // Choosing the bill type already set, compared case-insensitively, needs no layout change.
        if (newId.equalsIgnoreCase(oldId)) {
            return false;
        }
        // 判断两个单据类型对应的移动布局表单是否相同。
        String formId = null;
        Map<String, String> resultMap;
        // The layout lookup applies only when layouts are chosen by bill type, or by layout scheme
        // with bill-type priority; in every other mode no prompt is shown.
        if (LayoutControlInfo.isBillTypeLayout() || LayoutControlInfo.isPriorityByLayoutSchemeAndBillType()) {
            // newId must parse as a long; the returned map is read for "formId" and "isMobFormId".
            resultMap = ORMUtil.getFormIdByBillTypeId(Long.parseLong(newId), true);
            formId = resultMap.get("formId");
        } else {
            return false;
        }

        IFormView parentView = this.getView().getParentViewNoPlugin();
        if (parentView == null) {
            return false;
        }

        // Prompts only when the new bill type resolves to a form other than the parent's, and
        // either the new form or the old bill type's form is a mobile form. For example, if the
        // parent shows mobile form A and the new type maps to non-mobile B while the old type maps
        // to mobile A, the prompt is shown with B.
        if (StringUtils.isNotBlank(formId) && !StringUtils.equals(formId, parentView.getFormShowParameter().getFormId())) {
           if (Boolean.parseBoolean(resultMap.get("isMobFormId"))) {
               this.prompt(formId, newId, rows);
               return true;

           } else if (StringUtils.isNotBlank(oldId)) {
               resultMap = ORMUtil.getFormIdByBillTypeId(Long.parseLong(oldId), true);
               if (Boolean.parseBoolean(resultMap.get("isMobFormId"))) {
                   this.prompt(formId, newId, rows);
                   return true;
               }
           }
        }

        return false;
    }

    /**
     * 是否BOS核心下单据类型浮层
     */
    private boolean isBosBilltype(EndSelectEvent event) {
        if (event.getSource() instanceof MobileList
            && ("bos_billtype".equals(((MobileList)event.getSource()).getBillFormId()))) {
            return true;
        }
        return false;
    }

    /**
     * The confirm dialog carries only a string custom value, so the rows are kept as JSON in the
     * page cache under "billTypeClientArgs", while formId and billTypeId travel in the callback
     * value.
     */
    private void prompt(String formId, String billTypeId, ListSelectedRowCollection rows) {
        getPageCache().put("billTypeClientArgs", SerializationUtils.toJsonString(rows));
        Map<String, String> callbackValue = new HashMap<>();
        callbackValue.put("formId", formId);
        callbackValue.put("billTypeId", billTypeId);
        this.getView().showConfirm(
            ResManager.loadKDString("单据类型切换，将清除单据信息，是否确认切换？", "MobileListF7Plugin_0", BOS_DESIGNER_PLUGIN,
                new Object[0]),
            null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("switchbilltype", this),
            null, SerializationUtils.toJsonString(callbackValue));
    }

    /**
     * Reuses the parent's show parameter in place: it switches the form id and bill type, opens
     * the form in the current page, carries the main org, and swaps in the target form's config.
     */
    private void showLayoutForm(String formId, Object billTypePkId) {
        IFormView parentView = this.getView().getParentViewNoPlugin();
        if (parentView == null) {
            return;
        }
        MobileBillShowParameter BillShowParameter = (MobileBillShowParameter)parentView.getFormShowParameter();
        // Plugins are read before setFormConfig replaces the config, so the old config's dynamic
        // plugins can be added back as custom plugins.
        List<Plugin> plugins = BillShowParameter.getFormConfig().getPlugins();
        BillShowParameter.setFormId(formId);
        BillShowParameter.setBillTypeId(String.valueOf(billTypePkId));
        BillShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        BillShowParameter.setCustomParam("mainOrgId", getMainOrgId(parentView));
        BillShowParameter.setFormConfig(FormMetadataCache.getFormConfig(formId));
        for (Plugin plugin : plugins) {
            if (plugin.isDynamicPlugin()) {
                BillShowParameter.addCustPlugin(plugin.getClassName());
            }
        }
        BillShowParameter.getCustomParams().put("bos_call_source_type", "billType_showLayoutForm");
        parentView.showForm(BillShowParameter);
        getView().sendFormAction(parentView);
    }

    /**
     * Returns the primary key of the parent's main org value as a Long, or null when the entity
     * has no main org property or the field is empty; the parent's entity type is cast to
     * BillEntityType.
     */
    private Long getMainOrgId(IFormView parentView) {
        IDataModel parentModel = parentView.getModel();
        MainOrgProp mainOrgProperty =
            ((BillEntityType)parentModel.getDataEntityType()).getMainOrgProperty();
        if (mainOrgProperty == null) {
            return null;
        }
        DynamicObject mainOrg = (DynamicObject)parentModel.getValue(mainOrgProperty.getName());
        return mainOrg == null ? null : (Long)mainOrg.getPkValue();
    }
}
