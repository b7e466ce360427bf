/*
 * Lists the business rule types that can be chosen for an operation and returns the picked one to
 * the parent form. afterCreateNewData resolves the app number (the master app's when there is one)
 * and the bill's entity number, loads the rule types of the service cloud, filters them by both,
 * and adds a row for each type that is neither disabled nor forbidden at design time.
 * afterBindData selects the row matching the "RuleTypeId" param. OK or a grid double-click builds
 * an OpBizRuleType from the focused row and returns it.
 */
package kd.bos.designer.property.opbizrule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.bizrule.OpBizRuleType;
import kd.bos.entity.operate.bizrule.OpBizRuleTypes;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DMElementTypeServiceHelper;

/**
 * 选择业务规则类插件
 */
public class OpBizRuleSelectListPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String ENTRYKEY = "EntryEntity";
    private static final String BTN_OK = "btnok";
    private static final String F_ACTION_ID = "factionid";

    private EntityMetadata entityMetadata;

    /**
     * Cached per plugin instance; when no entity metadata can be built it stays null and is
     * retried on the next call.
     */
    private EntityMetadata getBillEntityMetadata() {
        if (entityMetadata == null) {
            PropertyEditHelper editHelper = new PropertyEditHelper();
            List<Map<String, Object>> metaMap = editHelper.getEntityMeta(getView());
            if (metaMap != null && !metaMap.isEmpty()) {
                entityMetadata = EntityMetadataUtil.getEntityMetadata(metaMap);
            }
        }
        return entityMetadata;
    }

    /**
     * 获取应用id
     */
    private String getBizAppId(){
        PropertyEditHelper editHelper = new PropertyEditHelper();
        return editHelper.getBizAppId(getView());
    }

    /**
     * 获取主应用编码，无主应用时取应用编码
     */
    private String getBizAppMasterNumber(){
        // With no app id, the number comes from the app that owns the root designer page, or null.
        String bizAppId =  getBizAppId();
        if (StringUtils.isBlank(bizAppId)){
            String number = getNumber();
            if (StringUtils.isBlank(number)){
                return null;
            }else{
                return number;
            }
        }
        SqlParameter[] sqlParas = new SqlParameter[]{
                new SqlParameter("FID", 12, bizAppId)
        };
        // Left join, so the master columns are null when the app has no master.
        String sql = "select a.fid, a.fnumber, b.fid as fmasterid, b.fnumber as fmasternumber from t_meta_bizapp a left join t_meta_bizapp b on (a.fmasterid = b.fid) where a.fid = ? ";
        String appNumber = DB.query(DBRoute.meta, sql, sqlParas, new ResultSetHandler<String>(){
            @Override
            public String handle(ResultSet rs) throws SQLException {
                String appnumber = null;
                String masternumber = null;
                // Values from the last row read are kept.
                while (rs.next()){
                    appnumber = rs.getString("fnumber");
                    masternumber = rs.getString("fmasternumber");
                }
                // App A with master M returns M's number, without a master A's number; no matching
                // row gives null.
                if (StringUtils.isBlank(masternumber)) {
                    return appnumber;
                }else{
                    return masternumber;
                }
            }
        });
        return appNumber;
    }

    private String getNumber(){

        String rootPageId = getView().getFormShowParameter().getRootPageId();
        // The root page is the designer; its form id decides where the object id is read from, and
        // other forms leave id null.
        IFormView view = getView().getView(rootPageId);
        String formId = view.getFormShowParameter().getFormId();
        String id = null;
        if ("bos_devpn_businessobj".equalsIgnoreCase(formId)){   //实体设计器
            id = (String)view.getFormShowParameter().getCustomParam("entityId");
        }else if("bos_devpn_formdesign".equalsIgnoreCase(formId)){ //单据设计器
            id = (String)view.getPageCache().get("id");
        }
        // A missing app yields a null number.
        DynamicObject bizApp = BizAppServiceHelp.getBizAppByFormID(id);
        return bizApp == null ? null : bizApp.getString("number");
    }

    /**
     * 得到单据标识
     */
    private String getEntityNumber(){
        EntityMetadata entityMetadata = getBillEntityMetadata();
        if (entityMetadata == null){
            return null;
        }
        String id = entityMetadata.getRootEntity().getId();
        String MasterId = MetadataDao.getMasterId(id);
        // When the root entity has a distinct master id, the master's entity number is used;
        // otherwise the root entity's own key.
        if (!StringUtils.isBlank(MasterId) && !StringUtils.equals(id, MasterId)) {
            return MetadataDao.getEntityNumberById(MasterId);
        }else {
            return entityMetadata.getRootEntity().getKey();
        }
    }

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTN_OK});
        EntryGrid grid = (EntryGrid)this.getControl(ENTRYKEY);
        grid.addRowClickListener(this);
    }

    /**
     * 创建数据后事件
     */
    @Override
    public void afterCreateNewData(EventObject evt)
    {
        String appNumber = getBizAppMasterNumber();
        String entityNumber = getEntityNumber();
        // 获取业务应用所属云
        PropertyEditHelper editHelper = new PropertyEditHelper();
        String serviceAppId = editHelper.getServiceAppId(getView());
        OpBizRuleTypes opBizRuleTypes = DMElementTypeServiceHelper.loadBizOpRuleTypes(serviceAppId);
        // Filters by app number and entity number, both possibly null.
        List<OpBizRuleType> types = opBizRuleTypes.filterRuleTypes(appNumber, entityNumber, null);
        if (types.size() > 0)
        {
            IDataModel model = this.getModel();
            int i = 0;

            for (OpBizRuleType type : types) {
                //是否禁用 和是否设计期禁用
                if (!type.isDisable() && !type.isDesignForbid()) {
                    model.createNewEntryRow(ENTRYKEY);
                    model.setValue(F_ACTION_ID, type.getId(), i);
                    model.setValue("fname", type.getName().getLocaleValue(), i);
                    model.setValue("fdesc", type.getDesc().getLocaleValue(), i);
                    model.setValue("fformid", type.getSettingFormId(), i);
                    i++;
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        EntryGrid grid;
        // Id of the currently chosen rule type; when it matches no row nothing is selected.
        String runClass = (String)this.getView().getFormShowParameter().getCustomParam("RuleTypeId");
        int rows = this.getModel().getEntryRowCount(ENTRYKEY);
        for(int i = 0; i < rows; ++i) {
            if (this.getModel().getValue(F_ACTION_ID, i).equals(runClass)) {
                grid = (EntryGrid)this.getControl(ENTRYKEY);
                // Selecting the row also focuses it, which is what returnData reads.
                grid.selectRows(new int[]{i}, i);
            }
        }
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        Control ctl = (Control)evt.getSource();
        if (ctl.getKey().equals(BTN_OK)) {
            this.returnData();
        }

    }

    /**
     * 双击行事件
     */
    public void entryRowDoubleClick(RowClickEvent evt) {
        // Only double-clicks on the rule grid return a choice.
        if (ENTRYKEY.equalsIgnoreCase(((Control)evt.getSource()).getKey())) {
            this.returnData();
        }
    }

    /**
     * 将数据返回给父窗口
     */
    private void returnData() {
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(ENTRYKEY);
        int rowKey = grid.getEntryState().getFocusRow();
        if (rowKey >= 0) {
            OpBizRuleType type = new OpBizRuleType();
            IDataModel model = this.getModel();

            // Only id, name, description and setting form are copied; name and description become
            // LocaleStrings from the displayed text.
            type.setId((String) model.getValue(F_ACTION_ID, rowKey));
            type.setName(new LocaleString((String)model.getValue("fname", rowKey)));
            type.setDesc(new LocaleString((String)model.getValue("fdesc", rowKey)));
            type.setSettingFormId((String)model.getValue("fformid", rowKey));

            this.getView().returnDataToParent(type);
            this.getView().close();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一种服务。", "OpBizRuleSelectListPlugin_0", "bos-designer-plugin", new Object[0]));
        }
    }

}
