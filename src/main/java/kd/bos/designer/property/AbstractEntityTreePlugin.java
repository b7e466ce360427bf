/*
 * Base of the entity-model pickers: a tree list whose tree holds the clouds and, under each, the apps that a
 * subclass supplies (getAppNodesByCloudId), and whose list "billlistap" shows entity models. A click on a tree
 * node filters the list by the subclass's node filter (getModelFilter) and the model types (filter). In the
 * FieldEdit selection mode, returnData hands the selected model back to the designer property it was opened for.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public abstract class AbstractEntityTreePlugin extends StandardTreeListPlugin {

    private static final String ROOT_ID = "-1";

    private static final String BILL_LIST = "billlistap";

    private static final String MODELTYPE = "modeltype";

    /**
     * The model types of forms that carry an entity, listed when the opener names none.
     */
    private static final String[] ENTITY_MODEL_TYPES = {"BillFormModel", "BaseFormModel", "DynamicFormModel",
        "WideTableBillFormModel", "WideTableBaseFormModel", "LogBillFormModel", "BalanceModel", "KMModel"};

    /**
     * Toolbar items that maintain models, and the item that picks one: the two groups of setBarItemEnable.
     */
    private static final String[] EDIT_ITEMS = {"tblnew", "tbldel"};

    private static final String[] SELECT_ITEMS = {"btnok"};

    /**
     * The app nodes of the given clouds, each with its cloud's id as parent id.
     */
    protected abstract List<TreeNode> getAppNodesByCloudId(List<String> cloudIds);

    /**
     * The list filter of a tree node: the root, a cloud or an app.
     */
    protected abstract QFilter getModelFilter(String nodeId);

    /**
     * The root "全部", one node per cloud under it, and the subclass's app nodes under their clouds.
     */
    @Override
    public void initializeTree(EventObject e) {
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "AbstractEntityTreePlugin_0", "bos-designer-plugin"));
        root.setIsOpened(true);
        Map<String, TreeNode> clouds = new HashMap<>(16);
        List<String> cloudIds = new ArrayList<>(10);
        for (DynamicObject cloud : BusinessDataServiceHelper.load("bos_devportal_bizcloud", "id,number,name", new QFilter[0])) {
            String cloudId = cloud.getString("id");
            TreeNode cloudNode = new TreeNode(ROOT_ID, cloudId, cloud.getString("name"));
            root.addChild(cloudNode);
            clouds.put(cloudId, cloudNode);
            cloudIds.add(cloudId);
        }
        for (TreeNode app : getAppNodesByCloudId(cloudIds)) {
            TreeNode cloudNode = clouds.get(app.getParentid());
            if (cloudNode != null) {
                cloudNode.addChild(app);
            }
        }
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
    }

    /**
     * The clicked node's filter, limited to the model types.
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        QFilter nodeFilter = getModelFilter(String.valueOf(e.getNodeId()));
        if (nodeFilter != null) {
            e.addQFilter(nodeFilter.and(filter()));
        } else {
            e.addQFilter(filter());
        }
    }

    /**
     * The list's rows are limited to these model types.
     */
    protected QFilter filter() {
        return new QFilter(MODELTYPE, "in", getModelFilterContent());
    }

    /**
     * The model types of the custom param "modeltype" ("a,b"), else every model type that carries an entity.
     */
    protected Object getModelFilterContent() {
        Object modelType = getView().getFormShowParameter().getCustomParam(MODELTYPE);
        if (StringUtils.isNotBlank(modelType)) {
            return modelType.toString().split(",");
        }
        return ENTITY_MODEL_TYPES;
    }

    /**
     * Filters asked for by the opener: models only ("ismodel"), and a value per business-control field
     * ("businesscontrol").
     */
    protected List<QFilter> addModelFilter(Boolean ismodel, Map<String, Boolean> businessControl) {
        List<QFilter> filters = new ArrayList<>(4);
        if (Boolean.TRUE.equals(ismodel)) {
            filters.add(new QFilter("ismodel", "=", Boolean.TRUE));
        }
        if (businessControl != null) {
            for (Map.Entry<String, Boolean> control : businessControl.entrySet()) {
                filters.add(new QFilter(control.getKey(), "=", control.getValue()));
            }
        }
        return filters;
    }

    /**
     * The selected model as {id, number, name}, or null when no row is selected.
     */
    protected Object getCurrentSelector() {
        BillList billList = getView().getControl(BILL_LIST);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        ListSelectedRow row = rows.get(0);
        Map<String, Object> selector = new HashMap<>(4);
        selector.put("id", row.getPrimaryKeyValue());
        selector.put("number", row.getNumber());
        selector.put("name", row.getName());
        return selector;
    }

    /**
     * Returns the selected model to the designer property: value = its id, alias = its name; then closes.
     */
    protected void returnData() {
        Map<String, Object> selector = (Map<String, Object>) getCurrentSelector();
        if (selector == null) {
            return;
        }
        Map<String, Object> para = new HashMap<>(8);
        para.put("itemId", getView().getFormShowParameter().getCustomParam("itemId"));
        para.put("metaType", getView().getFormShowParameter().getCustomParam("metaType"));
        para.put("propertyName", getView().getFormShowParameter().getCustomParam("propertyName"));
        para.put("value", selector.get("id"));
        para.put("alias", selector.get("name"));
        getView().returnDataToParent(para);
        getView().close();
    }

    /**
     * The ids of the cloud's apps.
     */
    protected JSONArray getUnitIdsByCloudId(String cloudId) {
        JSONArray appIds = new JSONArray();
        for (DynamicObject app : BizAppServiceHelp.getAllBizAppsByCloudID(cloudId)) {
            appIds.add(app.getString("id"));
        }
        return appIds;
    }

    /**
     * Enables the toolbar items that maintain models and those that pick one.
     */
    protected void setBarItemEnable(boolean editEnable, boolean selectEnable) {
        getView().setEnable(editEnable, EDIT_ITEMS);
        getView().setEnable(selectEnable, SELECT_ITEMS);
    }
}
