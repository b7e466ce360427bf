/*
 * Shows the business rules attached to one operation in a grid and returns the edited list to the
 * parent form. afterCreateNewData turns the "OpBizRules" JSON custom param into entry rows, tags
 * each as new, edited or original from "fservicedesc", and marks rules from another built-in
 * developer as inherited, disabling buttons or the enable cell by lock type. The add and edit
 * toolbar items open the "ide_opbizruleedit" modal, and closedCallBack writes the returned
 * OpBizRuleElement into a new or the focused row. OK rebuilds every rule from its stored JSON plus
 * the enable checkbox and returns the list.
 */
package kd.bos.designer.property.opbizrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.OpBizRuleElement;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

/**
 * 业务规则管理插件
 */
public class OpBizRuleListPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String ENTRY_KEY = "EntryEntity";
    private static final String TOOL_BAR_KEY = "advcontoolbarap";
    private static final String BTN_OK = "btnok";
    private static final String BTN_ADD = "btnadd";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DELETE = "btndel";
    private static final String RULE_TYPE = "ruletypeid";
    private static final String RULE_KEY = "fkey";
    private static final String RULE_NAME = "fname";
    /**
     * Column holding the whole rule as JSON; returnData rebuilds rules only from this and the
     * enable column, so the type, key and name columns are display copies.
     */
    private static final String RULE = "fservice";
    private static final String RULE_ENABLE = "fenabled";
    private static final String META_TYPE = "metaType";
    private static final String META_CONTEXT ="MetaContext";
    /**
     * Inherited flag per row, read again by entryRowClick and entryRowDoubleClick to decide what
     * stays editable.
     */
    private static final String ENTRY_IS_INHERIT = "isinherit";

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        // Only BTN_OK is acted on in click; add, edit and delete are handled as toolbar items in
        // itemClick.
        this.addClickListeners(new String[]{BTN_OK, BTN_ADD, BTN_EDIT, BTN_DELETE});
        this.addItemClickListeners(new String[]{TOOL_BAR_KEY});
        // Row listener lets entryRowClick and entryRowDoubleClick reach this plugin.
        AbstractGrid grid = (AbstractGrid) this.getControl(ENTRY_KEY);
        grid.addRowClickListener(this);
    }

    /**
     * 创建数据后事件
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        //如果规则服务块锁定，则添加修改删除不可用
        String lockType = getWebServiceRulesExtensible();
        // "lock" blocks adding too, while "speciallock" still allows new rules; with no entityId
        // the lock type is "" and nothing is disabled.
        if ("lock".equals(lockType)){
            getView().setEnable(Boolean.FALSE, new String[] {BTN_ADD, BTN_EDIT, BTN_DELETE });
        }else if("speciallock".equals(lockType)){
            getView().setEnable(false, new String[] { BTN_EDIT, BTN_DELETE });
        }
        //初始化数据
        Object rulesObj = this.getView().getFormShowParameter().getCustomParam("OpBizRules");
        if (StringUtils.isNotBlank(rulesObj)) {
            //设计器内置开发商列表
            List<String> isvList = DesignerUtils.ISV_LIST;
            // Each element is a map read by the keys Enable, RuleType, Key, Name, Id and IsvFlag.
            List<Map<String, Object>> rules = (List) SerializationUtils.fromJsonStringToList(rulesObj.toString(), Map.class);
            if (rules != null && rules.size() > 0) {
                // Defaults are replaced by the descMap entries, which can be null when a key is
                // absent, hence the null checks in the loop.
                List<String> newServiceIds = new ArrayList<>(10);
                List<String> editServiceIds = new ArrayList<>(10);
                //取新增、修改的规则ID
                Object descObj = this.getView().getFormShowParameter().getCustomParam("fservicedesc");
                if (StringUtils.isNotBlank(descObj)) {
                    Map<String,List<String>> descMap = (Map)
                            SerializationUtils.fromJsonString(descObj.toString(), Map.class);
                    newServiceIds = descMap.get("new");
                    editServiceIds = descMap.get("edit");
                }
                IDataModel model = this.getModel();
                // Rows are created in one batch, so rowKeys[i] is the row for the i-th rule in
                // list order.
                int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_KEY, rules.size());
                int i = 0;
                //获取元数据对象
                String entityId = this.getEntityId();
                EntityMetadata entityMetadata = null;
                if (StringUtils.isNotBlank(entityId)) {
                    // Metadata is read once for the per-rule lock lookups; it stays null without
                    // an entityId, and then every rule lookup yields "".
                    entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
                }
                for (Map<String, Object> rule : rules) {
                    model.setValue(RULE_ENABLE, rule.get("Enable"), rowKeys[i]);
                    model.setValue(RULE_TYPE, rule.get("RuleType"), rowKeys[i]);
                    model.setValue(RULE_KEY, rule.get("Key"), rowKeys[i]);
                    model.setValue(RULE_NAME, rule.get("Name"), rowKeys[i]);
                    String ruleId = (String) rule.get("Id");
                    // The full map is kept so fields without a column survive until returnData.
                    model.setValue(RULE, SerializationUtils.toJsonString(rule), rowKeys[i]);
                    //ExtType:1新加的，2修改的，3原来的
                    String id = (String)rule.get("Id");
                    // An Id in both the "new" and "edit" lists becomes "1", since the new list is
                    // checked first; an Id in neither stays "3".
                    String extType = "3";
                    if (newServiceIds != null && newServiceIds.contains(id)) {
                        extType = "1";
                    } else if (editServiceIds != null && editServiceIds.contains(id)) {
                        extType = "2";
                    }
                    model.setValue("exttype",extType, rowKeys[i]);

                    DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_KEY);
                    // When the entry type has no isinherit property, no row is ever marked
                    // inherited and the locking below is skipped.
                    boolean hasIsInheritProp = doc.getDynamicObjectType().getProperties().containsKey("isinherit");
                    if (hasIsInheritProp) {
                        Object obj = rule.get("IsvFlag");
                        if (obj != null) {
                            String ruleIsv = String.valueOf(obj);
                            //单据Isv
                            String billIsv = (String) this.getView().getFormShowParameter().getCustomParam("billIsv");
                            // Inherited only when the rule's developer is in the built-in list and
                            // differs from the bill's; e.g. ruleIsv in the list and billIsv null
                            // gives true.
                            boolean inherit = isvList.contains(ruleIsv) && !StringUtils.equals(ruleIsv, billIsv);
                            model.setValue(ENTRY_IS_INHERIT, inherit, rowKeys[i]);
                            //获取业务规则扩展块控制信息
                            String bizRuleLockType = getBizRuleExtensibleByRuleId(entityMetadata, this.getOperationId(), ruleId);
                            if (inherit) {
                                //父类操作规则服务块锁定后或（父类操作规则锁定且子类没有解锁），不允许操作
                                if ("lock".equals(lockType) || ("speciallock".equals(lockType)
                                        && !ExtLockTypeEnum.unlock.toString().equals(bizRuleLockType))) {
                                    // Only this row's enable cell is disabled; under "speciallock"
                                    // an inherited rule whose own lock is "unlock" stays
                                    // toggleable.
                                    this.getView().setEnable(false, rowKeys[i], new String[]{RULE_ENABLE});
                                }
                            }
                        } else {
                            // A rule without IsvFlag counts as the bill's own rule.
                            model.setValue(ENTRY_IS_INHERIT, false, rowKeys[i]);
                        }
                    }
                    i++;
                }
            }
        }
    }

    /**
     * 工具条项点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt)
    {
        String key = evt.getItemKey();
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(ENTRY_KEY);
        // Focus row is negative when nothing is selected; edit and delete then show a tip instead.
        int rowKey = grid.getEntryState().getFocusRow();
        switch (key) {
            case BTN_ADD: {
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("ide_opbizruleedit");
                // Meta type and context are passed through from this form's own params so the
                // editor works in the same context.
                param.setCustomParam(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
                param.setCustomParam(META_CONTEXT,(List) getView().getFormShowParameter().getCustomParams().get(META_CONTEXT));
                // Action id "newOpRule" makes closedCallBack append a row.
                param.setCloseCallBack(new CloseCallBack(this, "newOpRule"));
                this.getView().showForm(param);
                break;
            }
            case BTN_EDIT: {
                // The toolbar passes an empty isLock, whereas a double-click passes "true" or
                // "false".
                this.editOpBizRule(rowKey,"");
                break;
            }
            case BTN_DELETE: {
                if (rowKey >= 0) {
                    // After deleting, a synthetic click on the previous row re-applies toolbar
                    // enablement for it; deleting row 0 skips this and leaves the toolbar
                    // unchanged.
                    this.getModel().deleteEntryRow(ENTRY_KEY, rowKey);
                    if (rowKey - 1 >= 0) {
                        RowClickEvent rowClickEvent = new RowClickEvent(this, rowKey - 1);
                        this.entryRowClick(rowClickEvent);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择一种服务。", "OpBizRuleListPlugin_0", "bos-designer-plugin", new Object[0]));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        Control ctl = (Control)evt.getSource();
        // The other registered buttons fall through; their work is done in itemClick.
        if (ctl.getKey().equals(BTN_OK)) {
            this.returnData();
        }

    }

    /**
     * 将数据返回给父窗口
     */
    private void returnData()
    {
        List<DynamicObject> rows = this.getModel().getEntryEntity(ENTRY_KEY);
        List<Map<String, Object>> rules = new ArrayList();
        for (DynamicObject row : rows) {
            // Enable is overwritten from the checkbox column so toggles made in the grid take
            // effect.
            Map<String, Object> rule = (Map) SerializationUtils.fromJsonString((String)row.get(RULE), Map.class);
            rule.put("Enable", row.get(RULE_ENABLE));
            rules.add(rule);
        }
        this.getView().returnDataToParent(rules);
        // Data is returned before closing so the parent receives the list in its callback.
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Null return data means the editor was closed without a result; the grid is left
        // untouched.
        if (e.getReturnData() == null) {
            return;
        }
        OpBizRuleElement rule = (OpBizRuleElement) e.getReturnData();
        IDataModel model = this.getModel();
        int rowKey = -1;
        if ("newOpRule".equals(e.getActionId())) {
            // New rules are appended as the last row.
            rowKey = model.createNewEntryRow(ENTRY_KEY);
        } else if ("editOpRule".equals(e.getActionId())) {
            AbstractGrid grid = (AbstractGrid)this.getView().getControl(ENTRY_KEY);
            // The edited rule is written back into whichever row has focus now.
            rowKey = grid.getEntryState().getFocusRow();
        }
        if (rowKey >= 0) {
            model.setValue(RULE_TYPE, rule.getRuleType(), rowKey);
            model.setValue(RULE_KEY, rule.getKey(), rowKey);
            model.setValue(RULE_NAME, rule.getName(), rowKey);
            // Stored as DcJson text of the OpBizRuleElement, read back later by editOpBizRule and
            // returnData.
            model.setValue(RULE, (new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList()))).serializeToString(rule, null), rowKey);
            // Rules added or edited here are always treated as own rules; the enable column is not
            // set.
            model.setValue(ENTRY_IS_INHERIT,false,rowKey);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Negative rows are ignored.
        if (evt.getRow() < 0) {
            return;
        }
        //选择行号后恢复业务规则工具条设置
        getView().setEnable(true, new String[] { BTN_ADD, BTN_EDIT, BTN_DELETE });
        //选择行号后对业务规则工具条继承规则进行设置
        int index = evt.getRow();
        Object value = getModel().getValue(ENTRY_IS_INHERIT, index);
        // A null flag counts as not inherited.
        boolean isInherit = value != null && (boolean) value;
        if (isInherit) {
            // Only inherited rows are restricted, using the same lock mapping as
            // afterCreateNewData.
            String lockType = getWebServiceRulesExtensible();
            if ("speciallock".equals(lockType)) {
                getView().setEnable(false, new String[] {BTN_EDIT, BTN_DELETE });
            } else if ("lock".equals(lockType)) {
                getView().setEnable(false, new String[] {BTN_ADD, BTN_EDIT, BTN_DELETE });
            }
        }
    }

    /**
     * 获取业务规则扩展块lockType
     */
    private String getWebServiceRulesExtensible(){
        String entityId = getEntityId();
        String modelType = (String)this.getView().getFormShowParameter().getCustomParam("modelType");
        String opId = getOperationId();
        // Returns "" without an entityId; callers compare against "lock" and "speciallock", so ""
        // leaves everything editable.
        if(StringUtils.isBlank(entityId)) {
            return "";
        }
        // Lock type of the "serverservice" block of this operation, resolved for the given model
        // type.
        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityId, "Operation", modelType, opId, "serverservice");
        return lockType.toString();
    }

    private String getEntityId() {
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
        return entityId;
    }

    private String getOperationId() {
        return (String)this.getView().getFormShowParameter().getCustomParam("opId");
    }

    /**
     * 根据业务规则id获取业务规则element的lockType
     */
    private String getBizRuleExtensibleByRuleId(EntityMetadata entityMetadata, String opId, String ruleId) {
        if (entityMetadata == null) {
            return "";
        }
        // Lock type of the single rule element, keyed by its rule id within operation opId.
        return ExtensibleDao.getExtLockType(entityMetadata, "Operation", entityMetadata.getModelType(), opId, ruleId).toString();
    }

    /**
     * Opens the editor with isLock "true" only for inherited rows while the operation's rule block
     * is "lock" or "speciallock".
     */
    public void entryRowDoubleClick(RowClickEvent evt) {
        int index = evt.getRow();
        Object value = this.getModel().getValue(ENTRY_IS_INHERIT, index);
        boolean isInherit = value != null && (boolean) value;
        // Kept as a string because it travels as a custom param.
        String isLock = "false";
        if (isInherit) {
            String lockType = getWebServiceRulesExtensible();
            if ("speciallock".equals(lockType) || "lock".equals(lockType)) {
                isLock = "true";
            }
        }
        this.editOpBizRule(index, isLock);
    }

    /**
     * 编辑业务规则
     */
    private void editOpBizRule(int rowKey, String isLock) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("ide_opbizruleedit");
        if (rowKey >= 0) {
            IDataModel model = this.getModel();
            // The editor receives the row's stored JSON under "service".
            param.setCustomParam("service", model.getValue(RULE, rowKey).toString());
            param.setCustomParam(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
            param.setCustomParam(META_CONTEXT,(List) getView().getFormShowParameter().getCustomParams().get(META_CONTEXT));
            param.setCustomParam("isLock", isLock);
            param.setCloseCallBack(new CloseCallBack(this, "editOpRule"));
            this.getView().showForm(param);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一种服务。", "OpBizRuleListPlugin_0", "bos-designer-plugin", new Object[0]));
        }
    }

}
