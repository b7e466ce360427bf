/*
 * Backs a designer list page that shows entity models filtered by the cloud and application picked
 * in a tree on the left. Tree events (initializeTree, treeNodeClick, buildTreeListFilter,
 * getModelFilter) turn a node id into a bizappid filter, and setFilter always adds a modeltype
 * filter on top. The custom parameters passed in the show parameter decide the mode:
 * "selectaction" sets what a confirm, link click or double click returns, "pagetype" equal to
 * "extend" narrows everything to "refappid", and "isAdminCtrl" builds a permission-limited tree.
 * In that admin mode, initAdminCtrlTree stores the tree's app ids in the page cache before
 * filterListData reads them back to filter the list.
 */
package kd.bos.designer.property;

import com.alibaba.fastjson.JSONArray;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.common.util.SubSysTreeBuilder;
import kd.bos.devportal.common.util.TreeLeafType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.CollectionUtils;

public class BosEntityTreePlugin extends AbstractEntityTreePlugin {

    /**
     * Custom parameter key: FIELD_EDIT makes confirm actions call returnData(), DO_OPEN_PARENT
     * returns getCurrentSelector() and closes, and a missing value returns the selected rows of
     * "billlistap".
     */
    private static final String SELECTACTION = "selectaction";

    private static final String FIELD_EDIT = "FieldEdit";

    private static final String DO_OPEN_PARENT = "doOpenParent";

    /**
     * Used both as a custom parameter key and as the list field that app filters are built on.
     */
    private static final String BIZAPPID = "bizappid";

    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    private static final String MODELTYPE = "modeltype";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private static final String ADMIN_PERM_CTRL_APPIDS = "adminPermCtrlAppIds";// 管理员权限控制视图的应用ids缓存键

    /**
     * buildRoot and the default tree give the root this id, buildRefNode uses it as the parent of
     * cloud nodes, and getModelFilter treats it as "no app restriction".
     */
    private static final String ROOT_ID = "-1"; //常量-1 作为root的id

    @Override
    public void itemClick(ItemClickEvent evt) {

        // With a selection mode set, only the "btnok" item acts and any other item is ignored.
        // Without a mode, every item click returns the selected rows and closes the form.
        final String type = (String) this.getView().getFormShowParameter().getCustomParam(SELECTACTION);
        if (type != null) {
            if ("btnok".equalsIgnoreCase(evt.getItemKey()) && type.equals(FIELD_EDIT)) {
                this.returnData();
            } else if ("btnok".equalsIgnoreCase(evt.getItemKey()) && type.equals(DO_OPEN_PARENT)) {
                this.getView().returnDataToParent(this.getCurrentSelector());
                this.getView().close();
            }
        } else {
            // No selection mode, so the raw selected rows of the list go back to the parent form.
            final BillList billList = (BillList) this.getView().getControl("billlistap");
            this.getView().returnDataToParent(billList.getSelectedRows());
            this.getView().close();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {

        // Same dispatch as itemClick, but any hyperlink counts as a confirm, so no item key is
        // checked.
        final String type = (String) this.getView().getFormShowParameter().getCustomParam(SELECTACTION);
        if (type != null) {
            if (type.equals(FIELD_EDIT)) {
                this.returnData();
            } else if (type.equals(DO_OPEN_PARENT)) {
                this.getView().returnDataToParent(this.getCurrentSelector());
                this.getView().close();
            }
        } else {
            final BillList billList = (BillList) this.getView().getControl("billlistap");
            this.getView().returnDataToParent(billList.getSelectedRows());
            this.getView().close();
        }
        // Cancelling stops the platform from also running its default hyperlink handling after the
        // data has been returned.
        evt.setCancel(true);
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        // Starts from the modeltype "in" filter and ANDs in every filter from the inherited
        // addModelFilter. ismodel falls back to false when the parameter is absent.
        final QFilter typeFilter = this.filter();
        final Boolean ismodel = (Boolean) this.getView().getFormShowParameter().getCustomParam("ismodel");
        List<QFilter> list;
        final Map<String, Boolean> businessControlConfig = (Map<String, Boolean>) this.getView().getFormShowParameter().getCustomParam("businesscontrol");
        if (ismodel != null) {
            list = addModelFilter(ismodel, businessControlConfig);
        } else {
            list = addModelFilter(false, businessControlConfig);
        }
        for (final QFilter qFilter : list) {
            typeFilter.and(qFilter);
        }
        // The combined filter is appended to the filters the event already carries, so earlier
        // filters are kept and not replaced.
        final List<QFilter> templist = new ArrayList<QFilter>();
        templist.add(typeFilter);
        final List<QFilter> filters = e.getQFilters();
        filters.addAll(templist);
        e.setCustomQFilters(filters);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {

        final String type = (String) this.getView().getFormShowParameter().getCustomParam(SELECTACTION);
        if (type != null) {
            if (type.equals(FIELD_EDIT)) {
                this.returnData();
            } else if (type.equals(DO_OPEN_PARENT)) {
                this.getView().returnDataToParent(this.getCurrentSelector());
                this.getView().close();
            }
        } else {
            final BillList billList = (BillList) this.getView().getControl("billlistap");
            this.getView().returnDataToParent(billList.getSelectedRows());
            this.getView().close();
        }
        // As in billListHyperLinkClick, cancelling prevents the default double-click behaviour.
        evt.setCancel(true);
    }

    @Override
    protected QFilter filter() {
        // The allowed model types come from the inherited getModelFilterContent; every list filter
        // built here is ANDed with this one.
        return new QFilter("modeltype", "in", this.getModelFilterContent());
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent nodeEvent) {

        final FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Only the DO_OPEN_PARENT selection mode customises tree filtering; every other mode keeps
        // the parent class behaviour.
        if (!DO_OPEN_PARENT.equals(showParameter.getCustomParam(SELECTACTION))) {
            super.buildTreeListFilter(nodeEvent);
            return;
        }

        final String nodeId = nodeEvent.getNodeId().toString();
        final String thisAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);

        // 扩展页只显示引用应用的数据
        final String pagetype = (String) this.getView().getFormShowParameter().getCustomParam("pagetype");
        // On an extension page the list shows only the referenced app's models, whatever node was
        // clicked. setCancel keeps the default node filter from being applied as well.
        if (pagetype != null && "extend".equals(pagetype)) {
            final String refappId = (String) this.getView().getFormShowParameter().getCustomParam("refappid");
            final QFilter filters = new QFilter(BIZAPPID, "in", refappId);
            filters.and(this.filter());
            nodeEvent.addQFilter(filters);
            nodeEvent.setCancel(true);
            return;
        }
        // Outside the root node, or when no bizappid was passed, the parent class builds the
        // filter. Only a root click with a known app reaches the cross-cloud logic below.
        if (!nodeId.equals(BosEntityTreePlugin.ROOT_ID) || !StringUtils.isNotEmpty(thisAppId)) {
            super.buildTreeListFilter(nodeEvent);
            return;
        }

        // For the root, the visible apps are those in the current app's own cloud plus those in
        // the clouds numbered "SYS" and "DEV". If the app's cloud is one of these, its ids are
        // added twice, which only repeats values in the "in" list.
        final ORM orm = ORM.create();
        final JSONArray clouds = new JSONArray();
        clouds.add("SYS");
        clouds.add("DEV");
        final QFilter filter = new QFilter("number", "in", clouds);
        try (final DataSet dataset = orm.queryDataSet(BOS_DEVPORTAL_BIZCLOUD, BOS_DEVPORTAL_BIZCLOUD, "id,number", new QFilter[]{filter});) {

            final JSONArray apps = new JSONArray();
            if (StringUtils.isNotEmpty(thisAppId)) {
                final DynamicObject doj = BizCloudServiceHelp.getBizCloudByAppID(thisAppId);
                final String thisCloudId = doj.getString("id");

                apps.addAll(this.getUnitIdsByCloudId(thisCloudId));
            }

            // Column 0 is "id", the first selected field. The ids are collected first so the
            // dataset is read completely before the further lookups per cloud.
            final List<String> tempList = new ArrayList<String>();
            for (final Row row : dataset) {
                tempList.add(row.getString(0));
            }
            for (final String cloudId : tempList) {
                apps.addAll(this.getUnitIdsByCloudId(cloudId));
            }

            // The app filter is ANDed with the modeltype filter, and the event is cancelled so
            // this filter replaces the default node filter.
            QFilter filters = new QFilter(BIZAPPID, "in", apps);
            filters.and(this.filter());
            nodeEvent.addQFilter(filters);
            nodeEvent.setCancel(true);
        }
    }

    /**
     * Lazily filled map from bizcloud id to its apps, held for the life of this plugin instance.
     * It is loaded in one query the first time and not refreshed afterwards. If that query returns
     * no apps, the map stays empty and the load runs again on the next call.
     */
    private Map<String, List<DynamicObject>> cloudAppInfos = new HashMap<>(10);

    private List<DynamicObject> getAllBizAppsByCloudId(String cloudId) {
        if (cloudAppInfos.isEmpty()) {
            // Run-mode blacklist filters come first, then the product blacklist is appended, so
            // blacklisted apps never enter the cache.
            QFilter[] filters = RunModeServiceHelper.getAppIdBlacklistFilters(null, "id");
            filters = appendAppIdQFilter(filters, "id");
            Map<Object, DynamicObject> mapObject = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                "id,number,name,description,sequence,image,masterid,type,parentid,inheritpath,bizcloud,deploystatus,visible",
                filters);
            Collection<DynamicObject> allBizapps = mapObject.values();
            for (DynamicObject app : allBizapps) {
                // Apps are grouped by their "bizcloud.id"; the first app seen for a cloud creates
                // that cloud's list.
                String bizcloudId = app.getString("bizcloud.id");
                if (cloudAppInfos.get(bizcloudId) == null) {
                    cloudAppInfos.put(bizcloudId, new ArrayList<>(10));
                }
                cloudAppInfos.get(bizcloudId).add(app);
            }
        }
        // An unknown cloud gets a fresh empty list, which is not stored in the map.
        return cloudAppInfos.getOrDefault(cloudId, new ArrayList<>(3));
    }

    /**
     * With an empty product blacklist, the given array is returned unchanged, null included.
     * Otherwise it is copied and a "not in" filter on fieldName is appended.
     */
    private QFilter[] appendAppIdQFilter(QFilter[] appIdFilter, String fieldName) {
        ProductSettingService productService = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        List<String> appids = productService.getAppIdBlackList();
        if (!appids.isEmpty()) {
            List<QFilter> list = new ArrayList<>();
            if (appIdFilter != null) {
                list.addAll(Arrays.asList(appIdFilter));
            }
            list.add(new QFilter(fieldName, "not in", appids.toArray()));
            return list.toArray(new QFilter[list.size()]);
        }
        return appIdFilter;
    }

    @Override
    protected List<TreeNode> getAppNodesByCloudId(java.util.List<String> cloudIds) {
        List<TreeNode> appNodes = new ArrayList<TreeNode>();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pagetype");
        if (pageType != null && "extend".equals(pageType)) {
            String refAppId = (String) formShowParameter.getCustomParam("refappid");
            AppMetadata refAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(refAppId, true);
            String refAppName = refAppMeta.getName().toString();
            for (String cloudId : cloudIds) {
                TreeNode node = new TreeNode(cloudId, refAppId, refAppName);
                appNodes.add(node);
            }
        } else {
            // Localised names are fetched for all business apps at once, not only for the
            // requested clouds, so there is a single pair of queries per call.
            List<String> appIds = new ArrayList<>(10);
            DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
            for (DynamicObject app : allBizApps) {
                appIds.add(app.getString("id"));
            }
            Map<String, Map<String, Object>> dictionaries = getDictionaries(appIds);
            for (String cloudId : cloudIds) {
                List<DynamicObject> dynamicObjects = getAllBizAppsByCloudId(cloudId);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String name = ((OrmLocaleValue) dynamicObject.get("name")).toString();
                    String type = dynamicObject.getString("type");
                    if ("0".equals(type)) {
                        TreeNode node = new TreeNode();
                        String nodeId = dynamicObject.getString("id");
                        // 优先显示多语言内容，再显示原语言
                        for (Map.Entry<String, Map<String, Object>> map : dictionaries.entrySet()) {
                            if (nodeId.equals(map.getKey())) {
                                name = (String) map.getValue().get("name");
                            }
                        }
                        node.setId(nodeId);
                        node.setText(name);
                        node.setParentid(cloudId);
                        appNodes.add(node);
                    }
                }
            }
        }
        return appNodes;
    }

    /**
     * Returns app id mapped to {"name", "description"} for the current language. Because the
     * locale condition sits in the WHERE clause, apps with no row for that locale get no entry at
     * all.
     */
    private Map<String, Map<String, Object>> getDictionaries(List<String> appIds) {
        String sql = "select b.fid, d.fname, d.fdescription from t_meta_bizapp b"
            + " left join t_meta_appruntime_l d on b.fnumber = d.fappid"
            + " where b.fid in (%s) and d.flocaleid = '%s'";
        sql = String.format(sql, BosEntityTreePlugin.changeSetToSqlStr(appIds), Lang.get().toString());
        // Filled from inside the result handler with ids whose current-language name is blank;
        // these are queried again in the default language.
        List<String> nameIsBlank = new ArrayList<>(10);
        Map<String, Map<String, Object>> query = DB.query(DBRoute.meta, sql, new ResultSetHandler<Map<String, Map<String, Object>>>() {
            @Override
            public Map<String, Map<String, Object>> handle(ResultSet resultSet) throws Exception {
                Map<String, Map<String, Object>> rs = new HashMap(16);
                while (resultSet.next()) {
                    Map<String, Object> map = new HashMap(16);
                    String id = resultSet.getString(1);
                    String name = resultSet.getString(2);
                    if (StringUtils.isBlank(name)) {
                        nameIsBlank.add(id);
                    }
                    map.put("name", name);
                    map.put("description", resultSet.getString(3));
                    rs.put(id, map);
                }
                return rs;
            }
        });

        // Second pass: if app A has a blank name in the current language and "X" in the default
        // language, the putAll below replaces A's entry so its name becomes "X".
        if (!nameIsBlank.isEmpty()) {
            String sql1 = "select b.fid, d.fname, d.fdescription from t_meta_bizapp b"
                + " left join t_meta_appruntime_l d on b.fnumber = d.fappid"
                + " where b.fid in (%s) and d.flocaleid = '%s'";
            sql1 = String.format(sql1, BosEntityTreePlugin.changeSetToSqlStr(nameIsBlank), Lang.defaultLang());
            Map<String, Map<String, Object>> query1 = DB.query(DBRoute.meta, sql1, new ResultSetHandler<Map<String, Map<String, Object>>>() {
                @Override
                public Map<String, Map<String, Object>> handle(ResultSet resultSet) throws Exception {
                    Map<String, Map<String, Object>> rs = new HashMap(16);
                    while (resultSet.next()) {
                        Map<String, Object> map = new HashMap(16);
                        String id = resultSet.getString(1);
                        String name = resultSet.getString(2);
                        map.put("name", name);
                        map.put("description", resultSet.getString(3));
                        rs.put(id, map);
                    }
                    return rs;
                }
            });
            if (query1 != null) {
                query.putAll(query1);
            }
        }

        return query;
    }

    /**
     * Joins the values as quoted, comma-separated SQL literals: ["a", null, "", "b"] becomes
     * "'a','b'". Null and empty items are skipped. Map.Entry items contribute their value. Returns
     * null when the list is null, empty, or every item was skipped.
     */
    private static String changeSetToSqlStr(List<String> set) {
        if (set == null || set.isEmpty()) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            for (Object item : set) {
                if (item == null) {
                    continue;
                }
                String val = null;
                if (item instanceof String) {
                    val = item.toString();
                } else if (item instanceof Map.Entry) {
                    Object tVal = ((Map.Entry) item).getValue();
                    val = tVal == null ? null : tVal.toString();
                }

                if (StringUtils.isNotEmpty(val)) {
                    sb.append('\'').append(val).append("',");
                }
            }
            String str = sb.toString();
            if (str.length() > 0) {
                // Drops the trailing comma left by the last appended item.
                return str.substring(0, str.length() - 1);
            } else {
                return null;
            }
        }
    }

    @Override
    protected QFilter getModelFilter(String nodeId) {

        QFilter qFilter = null;
        final ORM orm = ORM.create();
        final boolean isCloud = orm.exists(BOS_DEVPORTAL_BIZCLOUD, nodeId);
        if (nodeId.equals(BosEntityTreePlugin.ROOT_ID)) {
            qFilter = new QFilter("dentityid", "is not null", "");
        } else if (isCloud) {
            final JSONArray units = this.getUnitIdsByCloudId(nodeId);
            qFilter = new QFilter(BIZAPPID, "in", units);
        } else {
            final JSONArray units = this.geUnitIdsByAppId(nodeId);
            qFilter = new QFilter(BIZAPPID, "in", units);
        }
        return qFilter;
    }

    /**
     * Collects the apps in the same cloud as appId whose masterid equals appId, then appId itself.
     * Example: for A with B (master A) and C (master X) in its cloud, the result is [B, A]. The
     * app must exist and have a bizcloud, because both are dereferenced directly.
     */
    private JSONArray geUnitIdsByAppId(String appId) {

        final DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp", "id, bizcloud");
        final DynamicObject bizcloud = app.getDynamicObject("bizcloud");
        final String cloudId = bizcloud.getString("id");
        final DynamicObjectCollection appList = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
        final JSONArray appIds = new JSONArray();
        for (final DynamicObject obj : appList) {

            final String bizAppId = obj.getString("id");
            final String tMasterId = obj.getString("masterid");
            if (StringUtils.equals(appId, tMasterId)) {
                appIds.add(bizAppId);
            }
        }
        appIds.add(appId);
        return appIds;
    }

    /**
     * 页面加载其事件
     */
    @Override
    public void initializeTree(EventObject e) {
        // 管理员权限视图
        Object adminCtrl = this.getView().getFormShowParameter().getCustomParam("isAdminCtrl");
        // Compares against the Boolean.TRUE instance, so only a boxed true value selects the admin
        // tree; anything else builds the normal tree.
        if (adminCtrl != null && adminCtrl == Boolean.TRUE) {
            initAdminCtrlTree();
        } else {
            super.initializeTree(e);
        }
        // "treeRootNodeId" re-roots the tree at a node found within depth 10. The node loses its
        // parent id and becomes open and current. If it is not found, the tree is left as built.
        String treeNodeId = (String) this.getView().getFormShowParameter().getCustomParam("treeRootNodeId");
        if (StringUtils.isNotBlank(treeNodeId)) {
            TreeNode node = this.getTreeModel().getRoot().getTreeNode(treeNodeId, 10);
            if (node != null) {
                node.setParentid("");
                node.setIsOpened(true);
                this.getTreeListView().getTreeModel().setRoot(node);
                this.getTreeModel().setCurrentNodeId(node.getId());
            }
        }
    }

    /**
     * 树节点点击事件。点击根节点或其直接子节点时过滤列表数据
     */

    public void treeNodeClick(TreeNodeEvent e) {
        // Only clicks on the root or on a direct child of the root (a cloud node) refresh the
        // list; filterListData itself acts only in the admin view.
        if (BosEntityTreePlugin.ROOT_ID.equals(e.getNodeId()) || BosEntityTreePlugin.ROOT_ID.equals(e.getParentNodeId())) {
            filterListData();
        }
    }

    /**
     * 数据创建后定位到传入的当前节点
     */
    public void afterCreateNewData(EventObject e) {
        // Searches the tree to depth 10 for "currentNodeId" and, if found, makes it current and
        // scrolls the tree view to it. A blank id or a missing node changes nothing.
        String currentNodeId = (String) this.getView().getFormShowParameter().getCustomParam("currentNodeId");
        if (StringUtils.isNotBlank(currentNodeId)) {
            TreeNode node = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 10);
            if (node != null) {
                this.getTreeModel().setCurrentNodeId(currentNodeId);
                this.getTreeListView().getTreeView().focusNode(node);
            }
        }
    }

    /**
     * 在打开一个单据或列表界面form之前修改标题为单据列表
     *
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // The parent handler runs first, so the caption set here overrides any caption it set.
        super.preOpenForm(args);
        // Only for bill form models is the caption replaced by the localised "bill list" resource
        // string.
        if (isBillFormModel(args.getFormShowParameter())) {// 单据
            FormShowParameter form = (FormShowParameter) args.getSource();
            // 将界面标题改为单据列表
            form.setCaption(ResManager.loadKDString("单据列表", "BosEntityTreePlugin_0", BOS_DESIGNER_PLUGIN));
        }
    }

    /**
     * 在创建之前移除【模型类型列】列
     *
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Removes only the first ListColumn keyed "modeltype" and stops there. The iterator is
        // used so the element can be removed while looping without a
        // ConcurrentModificationException.
        if (isBillFormModel(this.getView().getFormShowParameter())) {// 单据
            List<IListColumn> columns = args.getListColumns();
            if (CollectionUtils.isEmpty(columns)) {
                return;
            }
            for (Iterator iterator = columns.iterator(); iterator.hasNext(); ) {
                IListColumn listColumn = (IListColumn) iterator.next();
                if (StringUtils.equals(BosEntityTreePlugin.MODELTYPE, listColumn.getListFieldKey())
                    && listColumn instanceof ListColumn) {// 模型类型删除
                    iterator.remove();// 移除【模型类型列】
                    return;
                }
            }
        }
    }

    /**
     * True only when the "modeltype" custom parameter equals "BillFormModel"; a missing or
     * different value returns false.
     */
    private boolean isBillFormModel(FormShowParameter showParameter) {
        if (showParameter == null || showParameter.getCustomParam(BosEntityTreePlugin.MODELTYPE) == null) {
            return false;
        }
        String modeltype = (String) showParameter.getCustomParam(BosEntityTreePlugin.MODELTYPE);

        return StringUtils.isNotEmpty(modeltype) && StringUtils.equals("BillFormModel", modeltype);
    }


    // 初始化管理员权限控制的视图树
    private void initAdminCtrlTree() {

        // 扩展页只加载引用应用的树节点
        TreeNode root;
        // On an extension page the tree holds just the referenced app under its cloud. Otherwise
        // the full cloud/app tree is built, including apps that are undeployed or hidden.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pagetype");
        if (pageType != null && "extend".equals(pageType)) {
            String refAppId = (String) formShowParameter.getCustomParam("refappid");
            root = buildRefNode(refAppId);
        } else {
            final SubSysTreeBuilder treeBuilder = new SubSysTreeBuilder(null, null, null);
            treeBuilder.setOnlyDeployed(false); // 不要求已部署
            treeBuilder.setOnlyVisible(false); // 不要求可见
            treeBuilder.setLeafType(TreeLeafType.App); // 叶子节点显示应用
            treeBuilder.setRootNodeId("-1");
            root = treeBuilder.build();
            root.setText(ResManager.loadKDString("全部", "AbstractEntityTreePlugin_0", "bos-designer-plugin"));
            root.setParentid("");
            root.setIsOpened(true);
        }
        // 将所有应用id存入缓存，后续过滤时使用
        putCacheAppIds(root);
        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());
        this.setBarItemEnable(false, true);
        // Applies the cached app ids to the list immediately, so the first view already shows only
        // apps present in the tree.
        this.filterListData();
    }

    private TreeNode buildRefNode(String refAppId) {
        // Returns just the root when the user's admin range excludes refAppId or when refAppId is
        // blank. In that case putCacheAppIds caches nothing new.
        TreeNode root = buildRoot();
        // 管理员权限只加载有权限的节点
        Set<String> adminAppRangeIds = new HashSet<>(16);
        boolean isFilterAdminApp = false;
        // needAdminAppRange() decides whether the admin's app range restricts anything; without
        // it, every app counts as allowed.
        AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(Long.valueOf(RequestContext.get().getCurrUserId()), true);
        if (adminAppResult != null && adminAppResult.needAdminAppRange()) {
            isFilterAdminApp = true;
            if (adminAppResult.getAppIds() != null) {
                adminAppRangeIds.addAll(adminAppResult.getAppIds());
            }
        }
        if (StringUtils.isNotBlank(refAppId)) {
            if (!isFilterAdminApp || adminAppRangeIds.contains(refAppId)) {
                AppMetadata refAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(refAppId, true);
                String refAppName = (refAppMeta != null && refAppMeta.getName() != null) ? refAppMeta.getName().toString() : "";
                String cloudId = (refAppMeta != null && refAppMeta.getBizCloudID() != null) ? refAppMeta.getBizCloudID() : "";
                TreeNode appNode = new TreeNode(cloudId, refAppId, refAppName);
                // The app node is attached only through its cloud node. When the app metadata has
                // no cloud id, the app is left out and the root stays empty.
                if (StringUtils.isNotBlank(cloudId)) {
                    DynamicObject cloudObject = BizCloudServiceHelp.getBizCloudByID(cloudId);
                    String cloudName = (cloudObject != null && cloudObject.get("name") != null) ? cloudObject.get("name").toString() : "";
                    TreeNode cldNode = new TreeNode(BosEntityTreePlugin.ROOT_ID, cloudId, cloudName);
                    cldNode.addChild(appNode);
                    root.addChild(cldNode);
                }
            }
        }
        return root;
    }

    // 创建树根节点
    private TreeNode buildRoot() {
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "AbstractEntityTreePlugin_0", "bos-designer-plugin"));
        root.setParentid("");
        root.setId(BosEntityTreePlugin.ROOT_ID);
        root.setIsOpened(true);
        return root;
    }


    /**
     * Acts only in the admin view, where "isAdminCtrl" is the Boolean.TRUE instance as checked in
     * initializeTree, and only when the list control exists. The list is limited to the app ids
     * cached by putCacheAppIds.
     */
    private void filterListData() {
        // 管理员权限视图树校验数据
        final Object adminCtrl = this.getView().getFormShowParameter().getCustomParam("isAdminCtrl");
        if (adminCtrl != null && adminCtrl == Boolean.TRUE) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            if (billList != null) {
                List<String> appIds = getCacheAppIds();
                billList.setFilter(new QFilter("bizappid", "in", appIds));
            }
        }
    }

    // 将树中所有应用id存入页面缓存，filterListData 中使用
    private List<String> putCacheAppIds(TreeNode root) {
        List<String> appIds = new ArrayList<>(10);
        if (root == null || root.getChildren() == null || root.getChildren().isEmpty()) {
            return appIds;
        }
        List<TreeNode> cloudNodes = root.getChildren();
        if (cloudNodes != null) {
            cloudNodes.forEach(cloudNode -> {
                if (cloudNode != null) {
                    List<TreeNode> appNodes = cloudNode.getChildren();
                    if (appNodes != null && !appNodes.isEmpty()) {
                        appNodes.forEach(node -> {
                            if (node != null && StringUtils.isNotBlank(node.getId())) {
                                appIds.add(node.getId());
                            }
                        });
                    }
                }
            });
        }
        // Stored as a JSON string in the page cache, so the ids remain available to later events
        // on this view after this method returns.
        this.getView().getPageCache().put(ADMIN_PERM_CTRL_APPIDS, SerializationUtils.toJsonString(appIds));
        return appIds;
    }

    /**
     * Returns an empty list when nothing has been cached; the resulting "in" filter then has no
     * values.
     */
    private List<String> getCacheAppIds() {
        String appIdsStr = this.getView().getPageCache().get(ADMIN_PERM_CTRL_APPIDS);
        if (StringUtils.isBlank(appIdsStr)) {
            return new ArrayList<>(10);
        }
        return SerializationUtils.fromJsonStringToList(appIdsStr, String.class);
    }
}
