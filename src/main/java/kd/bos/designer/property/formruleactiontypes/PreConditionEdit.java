/*
 * Runs a condition-editor dialog where operator buttons, field-tree clicks, search and a function
 * picker all insert text into an expression field. Every edit of that field is translated into a
 * caption-based readable form and stored in a second field, which later checks scan for error
 * text. afterCreateNewData must run first: it builds the field tree and caches it as JSON in the
 * page cache, and the click, search, function, translation and OK handlers all read that cache.
 * When the "InContainer" parameter is present, OK does nothing; instead beforeClosed parses the
 * expression and returns it to the parent as a map under "Expression".
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.designer.property.clientrules.RuleTriggerContainer;
import kd.bos.designer.tree.BillListRuleTreeProcessor;
import kd.bos.designer.tree.DefaultRuleTreeProcessor;
import kd.bos.designer.tree.IRuleTreeProcessor;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextAreaEdit;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.exception.CheckResultInfo;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.devportal.DMElementTypeServiceHelper;

/**
 * Acts as the click, tree-node-click and search-enter listener for its own controls. It also
 * implements the rule-editor contract through checkConfig, getOutConfig and checkConfigAndReturn.
 */
public class PreConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener, IBizRuleEditor, SearchEnterListener {

    /**
     * Maps each operator button key to the text it inserts. The keys double as control keys in
     * registerListener, so every entry needs a matching button. The "clr" and "backspace" values
     * are acted on as commands in operation and are never inserted.
     */
    static final Map<String, String> operationCharacter = new HashMap<String, String>() {
        private static final long serialVersionUID = -6264470238648123248L;

        {
            put("plus", "+");
            put("subtract", "-");
            put("multiple", "*");
            put("divide", "/");
            put("equal", "=");
            put("less", "<");
            put("lessequal", "<=");
            put("leftparentheses", "(");
            put("greater", ">");
            put("greaterequal", ">=");
            put("squarebrackets", "<>");
            put("rightparentheses", ")");
            put("and", "and");
            put("in", "IN");
            put("notin", "NOT IN");
            put("not", "NOT");
            put("like", "LIKE");
            put("notlike", "NOT LIKE");
            put("or", "or");
            put("clr", "CLR");
            put("backspace", "Backspace");
        }
    };

    /**
     * Raw expression field that the operator buttons, tree clicks and function picker write into.
     * propertyChanged watches it to refresh the translation.
     */
    static final String Key_ExpressionText = "textareafield";
    static final String Key_btnFunction = "btnfunction";
    /**
     * Holds the readable translation of the expression, or an error message when translation
     * failed. checkTransExpr looks for that error text.
     */
    public static final String Key_FTranExpr = "ftranexpr";

    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    /**
     * Custom parameter whose mere presence switches the dialog to container mode. In that mode the
     * value is read and returned as an {"Expression": ...} map instead of a rule map.
     */
    private static final String IN_CONTAINER = "InContainer";

    private static final String TEXT_AREA_FIELD = "TextAreaField";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String EXPRESSION = "Expression";
    private static final String CONDITION_DESCRIPT = "ConditionDescript";
    private static final String FIELD_TREE = "fieldTree";
    private static final String TYPE = "_Type_";
    private static final String CONTEXT = "context";
    private static final String FORM_META = "formmeta";

    private static final String SEARCH_AP = "searchap";
    private static final String REPORT_LIST_AP = "ReportListAp";

    /**
     * Custom parameter compared with RuleTriggerContainer names to pick the tree processor and to
     * hide the function button.
     */
    private static final String TRIGGER_CONTAINER = "triggerContainer";

    @Override
    public void registerListener(EventObject e) {
        // Each operator map key is lowercased and fetched as a Button, so a missing or non-button
        // control with that key fails here.
        super.registerListener(e);
        Button btn = null;
        for (Map.Entry<String, String> entry : operationCharacter.entrySet()) {
            String key = entry.getKey().toLowerCase();
            btn = (Button) this.getControl(key);
            btn.addClickListener(this);
        }
        addClickListeners(new String[]{Key_btnFunction, BTN_OK, BTN_CANCEL});
        TreeView tree = this.getView().getControl("TreeViewAp");
        tree.addTreeNodeClickListener(this);
        Search searchEdit = this.getControl(SEARCH_AP);
        searchEdit.addEnterListener(this);
    }

    /**
     * Returns true when the designer item's _Type_ equals ReportListAp, ignoring case, or when the
     * trigger container is List, Card or BillList. With no custom params, only the item check can
     * give true.
     */
    private boolean invisibleFunction() {
        // 报表列表及列表、卡片类触发容器不显示函数设置
        PropertyEditHelper editHelper = new PropertyEditHelper();
        Map<String, Object> item = editHelper.getItem(this.getView());
        if (item != null) {
            String itemType = (String) item.get(TYPE);
            if (StringUtils.equalsIgnoreCase(REPORT_LIST_AP, itemType)) {
                return true;
            }
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            return false;
        }
        Object triggerContainer = customParams.get(TRIGGER_CONTAINER);
        return RuleTriggerContainer.List.toString().equals(triggerContainer)
                || RuleTriggerContainer.Card.toString().equals(triggerContainer)
                || RuleTriggerContainer.BillList.toString().equals(triggerContainer);
    }

    @Override
    public void click(EventObject evt) {
        // Checks run in order: OK, cancel, function picker, then any other key. A key that reaches
        // the last branch is looked up in operationCharacter.
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        if (BTN_OK.equalsIgnoreCase(key)) {
            closeAndReturn();
        } else if (BTN_CANCEL.equalsIgnoreCase(key)) {
            getView().close();
        } else if (Key_btnFunction.equalsIgnoreCase(key)) {
            this.showFuncSetting();
        } else if (key != null) {
            operation(key);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The function button is hidden on every bind where invisibleFunction holds; it is never
        // shown again here.
        if (invisibleFunction()) {
            getView().setVisible(false, Key_btnFunction);
        }
        // Pushes rule-encoding elements for both the description field and the expression field to
        // the client through the view proxy.
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        DecodeHandlerFactory.sendRuleEncodingElements("conditiondescript", clientViewProxy);
        DecodeHandlerFactory.sendRuleEncodingElements(Key_ExpressionText, clientViewProxy);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the function-setting dialog is handled; it is matched by the same action id that
        // showFuncSetting gives its CloseCallBack. A blank result inserts nothing.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), Key_btnFunction)) {
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
                return;
            }
            this.receiveFuncSetting((String) closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Looks up the mapped text for a button key. The "CLR" value is matched ignoring case, so it
     * clears the field and moves the cursor to 0. "Backspace" deletes at the cursor. Anything else
     * is inserted at the cursor; for example, key "lessequal" inserts "<=".
     */
    public void operation(String key) {
        String character = operationCharacter.get(key);
        if (character.equalsIgnoreCase("clr")) {
            this.getModel().setValue(Key_ExpressionText, "");
            FormulaEditHelper.setCursorIndex(this.getView(), Key_ExpressionText, 0);
        } else if ("backspace".equalsIgnoreCase(character)) {
            FormulaEditHelper.backSpaceExpression(this.getView(), key, Key_ExpressionText);
        } else {
            FormulaEditHelper.insertExpression(this.getView(), key, Key_ExpressionText, character);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent close) {
        // Acts only in container mode. closeAndReturn returns early in that mode, so this is the
        // only place a container-mode result reaches the parent.
        String inContainer = (String) this.getView().getFormShowParameter().getCustomParams().get(IN_CONTAINER);
        if (inContainer != null) {
            Map<String, Object> expField = new HashMap<String, Object>();
            String expression = Objects.toString(this.getModel().getValue(TEXT_AREA_FIELD), "");
            // A parse failure shows the parser message and returns without sending any data to the
            // parent.
            try {
                FormulaEngine.parseFormula(expression);
            } catch (Exception e) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("表达式有误：%s。", "PreConditionEdit_0", BOS_DESIGNER_PLUGIN), e.getMessage()));
                return;
            }
            expField.put(EXPRESSION, expression);
            getView().returnDataToParent(expField);
        }
    }

    /**
     * Builds and returns the rule map when OK is pressed. If both the description and the
     * expression are null, it closes without data. If only the description is null, it shows a tip
     * and stays open. If both are present, it validates the expression, requires the cached field
     * tree, and returns either a rule map or, for MustInputCondition, property-update entries.
     */
    private void closeAndReturn() {
        Map<String, Object> textMap = new HashMap<String, Object>();
        String textAreaField = null;
        String conditionDescript = null;
        if (this.getView().getFormShowParameter().getCustomParams().get(IN_CONTAINER) != null) {
            return;
        }

        if (this.getModel().getValue(CONDITION_DESCRIPT) != null) {
            if (this.getModel().getValue(TEXT_AREA_FIELD) != null) {
                boolean isMustInputCondition = "MustInputCondition".equals(this.getView().getFormShowParameter().getCustomParam("propertyName"));
                // Collapses runs of spaces and removes newlines. For example, "a  >\n 1" becomes
                // "a >\n 1" and then "a > 1".
                textAreaField = this.getModel().getValue(TEXT_AREA_FIELD).toString().replaceAll(" +", " ").replaceAll("\n", "");
                // A blank expression is rejected unless the property is MustInputCondition, where
                // blank later clears the property value.
                if (StringUtils.isBlank(textAreaField) && !isMustInputCondition) {
                    this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空。", "PreConditionEdit_1", BOS_DESIGNER_PLUGIN));
                    return;
                }
                Object fieldTree = this.getPageCache().get(FIELD_TREE);
                // A missing field tree means afterCreateNewData never built one, so the user gets
                // a tip to add fields first.
                if (fieldTree != null) {

                    conditionDescript = this.getModel().getValue(CONDITION_DESCRIPT).toString();
                    // A fresh id is generated every time OK succeeds, so re-editing a rule returns
                    // a new Id.
                    textMap.put("Id", DBServiceHelper.genStringId());
                    textMap.put(TYPE, "PreCondition");
                    Object transExpr = getModel().getValue(Key_FTranExpr);
                    // If the translation holds error text, it blocks the return. Otherwise the
                    // translation is stored as RuleTransExpr and becomes the fallback description.
                    // With no translation, the raw expression is the fallback.
                    if (transExpr != null) {
                        String result = this.checkTransExpr((String) transExpr);
                        if (StringUtils.isNotBlank(result)) {
                            this.getView().showTipNotification(result);
                            return;
                        }
                        textMap.put("RuleTransExpr", transExpr);
                        if (StringUtils.isBlank(conditionDescript)) {
                            conditionDescript = (String) transExpr;
                        }
                    } else {
                        if (StringUtils.isBlank(conditionDescript)) {
                            conditionDescript = textAreaField;
                        }
                    }

                    textMap.put("RuleDescription", conditionDescript);
                    textMap.put("RuleCondition", textAreaField);

                    Object propName = this.getView().getFormShowParameter().getCustomParam("propertyName");
                    // For MustInputCondition, each expression variable is matched against design
                    // item "Key" values. Every match yields an entry that sets FireUpdEvt to true
                    // on that item in the form metadata. The variable set is compared with each
                    // item, so two items sharing a key both get an entry.
                    if ("MustInputCondition".equals(propName)) {
                        Set<String> dependencyFields = new BOSExpression(textAreaField).getVars();
                        List<Map<String, Object>> designerItems = getDesignItems();
                        List<Map<String, Object>> returnList = new ArrayList<>();
                        for (Map<String, Object> item : designerItems) {
                            for (String dependencyfield : dependencyFields) {
                                if (dependencyfield.equals(item.get("Key"))) {
                                    Map<String, Object> itemMap = new HashMap<>();
                                    itemMap.put("itemId", item.get("Id"));
                                    itemMap.put("metaType", FORM_META);
                                    itemMap.put("propertyName", "FireUpdEvt");
                                    itemMap.put("value", true);
                                    returnList.add(itemMap);
                                }
                            }
                        }
                        Map<String, Object> data = new HashMap<>(9);
                        data.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
                        data.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
                        data.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
                        // A blank expression sends a null value, which clears the edited property
                        // instead of storing an empty rule.
                        if (StringUtils.isBlank(textAreaField)) {
                            data.put("value", null);
                        } else {
                            data.put("value", textMap);
                        }
                        // When update entries exist, the edited property's own entry goes last in
                        // a list. Otherwise the single map is returned by itself, so the parent
                        // must accept both shapes.
                        if (returnList.size() != 0) {
                            returnList.add(data);
                            this.getView().returnDataToParent(returnList);
                        } else {
                            this.getView().returnDataToParent(data);
                        }
                    } else {
                        this.getView().returnDataToParent(textMap);
                    }

                    // The view closes only after data has been returned; every failing branch
                    // above returns early and leaves the dialog open.
                    this.getView().close();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先添加字段。", "PreConditionEdit_2", BOS_DESIGNER_PLUGIN));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空。", "PreConditionEdit_1", BOS_DESIGNER_PLUGIN));
            }
        } else {
            if (this.getModel().getValue(TEXT_AREA_FIELD) == null) {
                this.getView().close();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("条件描述不能为空。", "PreConditionEdit_3", BOS_DESIGNER_PLUGIN));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String isLock = (String) params.get("isLock");
        // isLock is compared as the string "true", so a Boolean true or any other value leaves OK
        // enabled.
        if ("true".equals(isLock)) {
            this.getView().setEnable(Boolean.FALSE, BTN_OK);
        }
        Object triggerContainer = params.get(TRIGGER_CONTAINER);
        String metaType = params.get("metaType") == null ? null : params.get("metaType").toString();
        String ruleFormId = params.get("ruleFormId") == null ? null : params.get("ruleFormId").toString();
        // Both "context" and "metaType" are required. Without them, no tree is built or cached and
        // only a tip is shown, which leaves the tree-based handlers with nothing to read.
        if (params.get(CONTEXT) != null && params.get("metaType") != null) {

            Object prop = params.get("propertyName");
            boolean isFromMustInputCondition = false;
            if (prop instanceof String && "MustInputCondition".equals((String) prop)) {
                isFromMustInputCondition = true;
            }

            IRuleTreeProcessor processor;
            // 单据列表规则使用单据列表字段树
            if (RuleTriggerContainer.BillList.toString().equals(triggerContainer) && (FORM_META.equalsIgnoreCase(metaType) && "ide_billlistclientrules".equals(ruleFormId))) {
                processor = new BillListRuleTreeProcessor();
            } else {
                processor = new DefaultRuleTreeProcessor();
            }
            TreeNode root = processor.initTree(getView());

            TreeView tree = this.getView().getControl("TreeViewAp");
            root.setIsOpened(true);
            tree.addNode(root);
            // The serialized tree is cached so later handlers can deserialize it instead of
            // rebuilding it through the processor.
            this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
            Object valueOb = params.get("value");
            // For MustInputCondition, the value arrives as a JSON string and is parsed into a map
            // here, so the non-container branch below can cast it.
            if (isFromMustInputCondition && valueOb instanceof String && StringUtils.isNotBlank(valueOb)) {
                valueOb = SerializationUtils.fromJsonString((String) valueOb, Map.class);
            }
            if (StringUtils.isNotBlank(valueOb)) {
                String expre = "";
                String transExpr = "";
                // In container mode the value is a JSON string with an "Expression" key. Otherwise
                // it is a map holding RuleDescription and RuleCondition, the shape closeAndReturn
                // produces.
                if (params.get(IN_CONTAINER) != null) {
                    Map<String, Object> value = (Map<String, Object>) SerializationUtils.fromJsonString((String) valueOb, Map.class);
                    if (value.containsKey(EXPRESSION)) {
                        String aString = (String) value.get(EXPRESSION);
                        expre = aString;
                    }
                } else {
                    Map<String, Object> value = (Map<String, Object>) valueOb;
                    this.getModel().setValue(CONDITION_DESCRIPT, value.get("RuleDescription"));
                    expre = (String) value.get("RuleCondition");
                }
                // Translation errors are stored as the translated text, so checkTransExpr can
                // detect them when OK is pressed.
                try {
                    transExpr = tranExpression(expre);
                } catch (FormulaException exp) {
                    transExpr = exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage();
                }
                this.getModel().setValue(TEXT_AREA_FIELD, expre);
                this.getModel().setValue(Key_FTranExpr, transExpr);
            }
            Object clickAble = params.get("bdFieldClickAble");
            // Only a Boolean true turns the flag on. The same flag lets treeNodeClick insert
            // non-leaf nodes, and here it adds a hover tip to the expression field.
            boolean flag = clickAble instanceof Boolean && (boolean) clickAble;
            if (flag) {
                TextAreaEdit expression = getControl(Key_ExpressionText);
                String content = String.format(ResManager.loadKDString("1. 必录条件设置时，会将表达式中字段的即时更新自动开启，请勿再手动关闭。%s2. 赋值对象不允许携带后缀，如user.id = xxx，正确写法为user = xxx（xxx为主键值）。",
                        "PreConditionEdit_5", BOS_DESIGNER_PLUGIN), "\r\n");
                Tips tips = new Tips("text", new LocaleString(""), new LocaleString(content), false, null);
                tips.setTriggerType("hover");
                expression.addTips(tips);
            }
            return;
        }
        this.getView().showTipNotification(ResManager.loadKDString("数据为空，请重试。", "PreConditionEdit_4", BOS_DESIGNER_PLUGIN));
    }

    public void treeNodeDoubleClick(TreeNodeEvent e) {
    }

    /**
     * Inserts a clicked node's id as a variable. Only leaf nodes qualify, or, when
     * bdFieldClickAble is true, any node that is not a direct child of the root. Blank node ids
     * are ignored.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE), TreeNode.class);
        String ruleFormId = (String) this.getView().getFormShowParameter().getCustomParam("ruleFormId");
        if (e.getNodeId() != null && !"".equals(e.getNodeId().toString().trim())) {
            TreeNode node = root.getTreeNode((String) e.getNodeId(), 16);
            Object param = this.getView().getFormShowParameter().getCustomParam("bdFieldClickAble");
            boolean clickAble = param instanceof Boolean && (boolean) param;
            if (StringUtils.isBlank(node.getChildren()) || clickAble && !node.getParentid().equalsIgnoreCase(root.getId())) {
                String character = e.getNodeId().toString();
                // For these rule forms, dots become underscores; for example, "entry.qty" is
                // inserted as "entry_qty".
                if ("ide_listclientrules".equals(ruleFormId) || "ide_clientrules".equals(ruleFormId)) {
                    character = character.replaceAll("\\.", "_");
                }
                FormulaEditHelper.insertExpression(this.getView(), "treeviewap", Key_ExpressionText, character);
            }
        }
    }

    /**
     * Parses the expression with FormulaEngine. It returns true on success; on failure it shows
     * the parser message and returns false.
     */
    public boolean checkConfig() {
        String expression = this.getModel().getValue(TEXT_AREA_FIELD).toString();
        try {
            FormulaEngine.parseFormula(expression);
            return true;
        } catch (Exception e) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("表达式有误：%s。", "PreConditionEdit_0", BOS_DESIGNER_PLUGIN), e.getMessage()));
        }
        return false;
    }

    @Override
    public String getOutConfig() {
        Map<String, Object> expField = new HashMap<String, Object>();
        String expression = Objects.toString(this.getModel().getValue(TEXT_AREA_FIELD), "");
        expField.put(EXPRESSION, expression);
        return SerializationUtils.toJsonString(expField);
    }

    /**
     * Loads the function types for the service app and opens the function picker with the design
     * items and the cached tree. The picker's result comes back through closedCallBack under
     * Key_btnFunction.
     */
    private void showFuncSetting() {
        PropertyEditHelper editHelper = new PropertyEditHelper();
        String serviceAppId = editHelper.getServiceAppId(this.getView());
        FunctionTypes functionTypes = DMElementTypeServiceHelper.loadBillFuncTypes(serviceAppId);
        String jsonNode = this.getPageCache().get(FIELD_TREE);
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(jsonNode, TreeNode.class);

        List<Map<String, Object>> entityItems = getDesignItems();
        CloseCallBack closeCallBack = new CloseCallBack(this, Key_btnFunction);
        FuncSettingHelper.show(functionTypes, entityItems, root, null, this.getView(), closeCallBack);
    }

    private void receiveFuncSetting(String funcSetting) {
        FormulaEditHelper.insertExpression(this.getView(), Key_btnFunction, Key_ExpressionText, funcSetting);
    }

    /**
     * Prefers the entity metadata from PropertyEditHelper. If that is null, it falls back to the
     * "context" list, which proEntityStr replaces in pro-form design. In entity design, if items
     * are still null, it takes the first element of the context list. Boolean.parseBoolean treats
     * a missing flag as false.
     */
    private List<Map<String, Object>> getDesignItems() {
        PropertyEditHelper helper = new PropertyEditHelper();
        List<Map<String, Object>> items = helper.getEntityMeta(this.getView());
        boolean isProFormDesign = Boolean.parseBoolean((String) getView().getFormShowParameter().getCustomParam("isproformdesign"));
        boolean isEntityDesign = Boolean.parseBoolean((String) getView().getFormShowParameter().getCustomParam("isEntityDesign"));
        if (items == null) {
            items = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
            if (isProFormDesign) {
                String entityStr = (String) this.getView().getFormShowParameter().getCustomParam("proEntityStr");
                items = SerializationUtils.fromJsonStringToList(entityStr, Map.class);
            }
            if (isEntityDesign && items == null) {
                List<Map<String, Object>> context = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam(CONTEXT);
                items = (List<Map<String, Object>>) context.get(0);
            }


        }
        return items;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only edits of the expression field are translated. Writing the translation below changes
        // a different field, so this branch is not re-entered.
        if (e.getProperty().getName().equalsIgnoreCase(Key_ExpressionText)) {//表达式变化时更新翻译后的表达式
            String expression = (String) this.getModel().getValue(Key_ExpressionText);
            String tranExpr = "";

            try {
                tranExpr = tranExpression(expression);
            } catch (FormulaException exp) {
                tranExpr = exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage();
            } catch (Exception exp) {
                tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败。", "FormulaEdit_1", BOS_DESIGNER_PLUGIN);
            }

            this.getModel().setValue(Key_FTranExpr, tranExpr);
        }
    }

    /**
     * Replaces each variable with its tree caption. A blank expression returns "", and an
     * expression with no variables is returned unchanged. Variables not found in the tree keep
     * their own name. A caption loses everything from its last "(", so "Quantity(qty)" becomes
     * "Quantity".
     */
    protected String tranExpression(String expression) {
        if (StringUtils.isBlank(expression)) return "";
        String expressionDesc = expression;
        String[] vars = new String[0];
        vars = FormulaEngine.extractVariables(expression);
        if (vars.length == 0 || StringUtils.isBlank(vars[0])) return expressionDesc;

        String json = getPageCache().get(FIELD_TREE);
        TreeNode rootNode = new TreeNode();
        if (StringUtils.isNotBlank(json))
            rootNode = (TreeNode) SerializationUtils.fromJsonString(json, TreeNode.class);
        List<String> orderVars = new ArrayList<>(10);
        for (String var : vars)
            orderVars.add(var);
        // 长变量名优先替换，避免短变量名替换掉长变量名的一部分
        orderVars.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1.length() > o2.length())
                    return -1;
                if (o1.length() < o2.length())
                    return 1;

                return o2.compareTo(o1);
            }
        });
        Map<String, String> tmpVariables = new HashMap<>(16);
        int i = 1;
        // Replacement runs in two passes. Variables first become numbered placeholders such as
        // "###1###" and "###2###", and only then are the captions swapped in. This keeps a caption
        // containing another variable's name from being rewritten.
        for (String var : orderVars) {
            String tempVariable = String.format("###%s###", String.valueOf(i)), varCaption = var;
            TreeNode node = rootNode.getTreeNode(var, 5);
            if (node != null) {
                varCaption = node.getText();
                if (varCaption.lastIndexOf("(") != -1) {
                    varCaption = varCaption.substring(0, varCaption.lastIndexOf("("));
                }
            }
            tmpVariables.put(tempVariable, varCaption);
            expressionDesc = expressionDesc.replace(var, tempVariable);
            i++;
        }
        for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet())
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        return expressionDesc;
    }

    /**
     * Searches the cached field tree for the entered text through FieldTreeSearchUtil.
     */
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE), TreeNode.class);
        FieldTreeSearchUtil.doSearch(searchText, rootNode, this.getView());
    }

    @Override
    public CheckResultInfo checkConfigAndReturn() {
        Object transExpr = getModel().getValue(Key_FTranExpr);
        if (transExpr instanceof String) {
            String checkResult = checkTransExpr((String) transExpr);
            if (StringUtils.isNotBlank(checkResult)) {
                ErrorInfo info = new ErrorInfo();
                info.setError(checkResult);
                return new CheckResultInfo(false, info);
            }
        }
        return null;
    }

    /**
     * 验证语法是否正确
     * @param expr 翻译后的表达式
     * @return 返回校验结果，校验通过返回为空，其否返回错误消息
     */
    private String checkTransExpr(String expr) {
        // A null or blank translation counts as valid and returns null.
        if (StringUtils.isNotBlank(expr)) {
            //变量化的表达式没有接口验证，只能验证antlr的特征语句进行判断
            if (expr.contains("Error: could not match input")  || expr.startsWith(ResManager.loadKDString("语法错误:", "PreConditionEdit_6", BOS_DESIGNER_PLUGIN))
                    || expr.equals(ResManager.loadKDString("表达式语法解析错误，自动翻译失败。", "FormulaEdit_1", BOS_DESIGNER_PLUGIN))) {
                return ResManager.loadKDString("表达式配置有误，请调整。", "PreConditionEdit_7", BOS_DESIGNER_PLUGIN);
            }
        }
        return null;
    }
}
