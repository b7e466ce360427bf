/*
 * Drives a mobile organization picker. It resolves an organization view scheme, limits
 * organizations through filters and a cached id range, and feeds pages of the tree to the list
 * control keyed "orglist". On page creation it asks OrgMobileTree to initialize from an optional
 * initOrgId. It then sends either the placeholder root alone or the starting node plus its parent
 * chain as history. Later navigation calls bindData with a parent id, which loads that node's
 * children lazily through the tree and marks the payload HOME at the root or PAGE below it. The
 * resolved view scheme values live in the page cache after first use, so later requests in the
 * same page reuse them.
 */
package kd.bos.entity.mobilelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.pojo.MobEventType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.OrgList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 选择组织.
 *
 */
public class OrgListPlugin extends AbstractBaseMobListPlugin {

    /**
     * These keys are used both to read custom show parameters and, in initializeOrgView, to store
     * the resolved values in the page cache.
     */
    private static final String ORG_FUNC_ID = "orgFuncId";
    private static final String ORG_VIEW_SCHEME_ID = "orgViewSchemeId";
    private static final String ORG_VIEW_SCHEME_NUMBER = "orgViewSchemeNumber";

    /**
     * 界面数据列表标识.
     */
    public static final String ORG_LIST = "orglist";
    /**
     * 子组织页面数据列表标识.
     */
    private static final String SUB_ORG = "orgs";


    /**
     * 绑定事件.
     *
     * @param e 事件源
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast assumes the control under this key, when present, is an OrgList; when the form
        // has no such control, neither the selection listener nor click listeners are added.
        OrgList orgList = (OrgList) this.getView().getControl(ORG_LIST);
        if (orgList != null) {
            orgList.addListSelectedListener(this);
            this.addClickListeners(ORG_LIST);
        }
    }

    /**
     * 获取组织实体编码.
     *
     * @return 组织实体编码.
     */
    @Override
    protected String getEntityNumber() {
        return "bos_org";
    }

    /**
     * 初始化子组织.
     *
     * @param e 事件源
     */
    @Override
    public void afterCreateNewMobData(EventObject e) {
        // Zero is the default start, and the tree treats it as the global whole-organization node;
        // a non-numeric initOrgId makes parseLong throw.
        long initOrgId = 0;
        Object initOrgIdParam = this.getView().getFormShowParameter().getCustomParam("initOrgId");
        if (StringUtils.isNotBlank(initOrgIdParam)) {
            initOrgId = Long.parseLong(initOrgIdParam.toString());
        }

        OrgMobileTree orgTree = getOrgTree();

        //初始化组织树
        TreeNode rootNode = orgTree.initialize(initOrgId, this.getCacheOrgIdRange());

        Map<String, Object> dataMap = new HashMap<>(4);
        // A blank root id means the tree returned its placeholder node, so only that single node
        // is bound under "orgs", with no history.
        if (StringUtils.isBlank(rootNode.getId())) {
            //未初始化成功，显示空根节点.
            List<Map<String, Object>> dataMapList = new ArrayList<>(1);
            dataMapList.add(this.convertToDataMap(rootNode));
            dataMap.put("orgs", dataMapList);
            this.bindData(dataMap, MobEventType.NONE);
        } else {
            //初始化成功.
            dataMap.put("k", ORG_LIST);
            dataMap.put("initOrgId", rootNode.getId());

            List<TreeNode> children;
            // For the global root "0" the history is just that node. Otherwise it is the parent
            // chain found from the root's long number, and a long number without "!" yields just
            // the cached root.
            if ("0".equals(rootNode.getId())) {
                //初始化为全部组织特殊处理，再上级显示"全部组织".
                children = new ArrayList<>(2);
                children.add(rootNode);
            } else {
                //显示上级组织.
                children = orgTree.queryParentNodeByNumber(rootNode.getLongNumber());
            }
            dataMap.put("initOrgHistory", this.convertToDataMapList(children));

            //刷新界面.
            this.updateControlStates(dataMap, MobEventType.NONE);
        }
    }


    /**
     * 返回到上级组织事件.
     *
     * @param param 上级组织id
     * @return 上上级组织ID
     */
    @Override
    protected Object backPressedData(Object param) {
        // Returns null for a blank id, for an id not found in the cached tree, or for a node
        // without a parent; otherwise it returns the parent id string.
        if (StringUtils.isBlank(param)) {
            return null;
        }
        String parentId = null;
        TreeNode rootNode = this.getOrgTree().getRootNode();
        if (rootNode != null) {
            TreeNode treeNode = rootNode.getTreeNode(param.toString());
            if (treeNode != null && StringUtils.isNotBlank(treeNode.getParentid())) {
                parentId = treeNode.getParentid();
            }
        }
        return parentId;
    }

    @Override
    protected Object query(QFilter filter) {
        OrgMobileTree orgTree = this.getOrgTree();
        // Setting the flag makes the tree request full names, which fill "fullname" below.
        orgTree.setQuery(true);
        // Searches under parent 0 with the caller's filter and no range list. Each hit becomes a
        // flat map of id, name and full name rather than the tree-page row shape.
        List<TreeNode> treeNodes = orgTree.query(0, filter);
        List<Map<String, Object>> dataList = new ArrayList<>(treeNodes.size());
        Map<String, Object> dataMap;
        for (TreeNode treeNode : treeNodes) {
            dataMap = new HashMap<>(2);
            dataMap.put("id", treeNode.getId());
            dataMap.put("name", treeNode.getText());
            dataMap.put("fullname", treeNode.getLongText());
            dataList.add(dataMap);
        }
        return dataList;
    }

    /**
     * 设置缓存限定范围.
     *
     * @return 限定范围.
     */
    @Override
    protected Set<Long> cacheInitFilter() {
        //组织体系
        this.addFilter(new QFilter("structure.view", "=", this.getOrgViewId()));

        //定制条件
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object customeQfilterParams = customParams.get("OrgEditCustomFilter");
        // The custom filter parameter is parsed by MobileListPluginUtils and added the same way as
        // the view filter above.
        this.addFilter(MobileListPluginUtils.analysisCustomParam(customeQfilterParams));
        // 是否只显示组织的叶子节点
        if (Boolean.parseBoolean(customParams.getOrDefault("isOnlyDisplayOrgLeaves", Boolean.FALSE).toString())) {
            // Added only when isOnlyDisplayOrgLeaves parses as true. getOrDefault plus toString
            // lets the parameter arrive either as a Boolean or as a string such as "true".
            this.addFilter(new QFilter("structure.isleaf", "=", true));
        }
        //是否显示禁用组织
        if (!Boolean.parseBoolean(customParams.getOrDefault("isshowdisabled", Boolean.FALSE).toString())) {
            // Frozen organizations are excluded unless isshowdisabled is true, so a missing
            // parameter hides them.
            this.addFilter(new QFilter("structure.isfreeze", "=", false));
        }

        return this.cacheIdRange(false, "id");
    }

    /**
     * 子节点数据绑定到页面.
     *
     * @param param 父id.
     */
    @Override
    protected void bindData(Object param) {
        TreeNode rootTreeNode = getOrgTree().getRootNode();

        // The event type is HOME only when the requested parent equals the cached root id, and
        // PAGE for any other level.
        this.bindData(getPageOrgData(param, rootTreeNode), Objects.equals(rootTreeNode.getId(), param) ? MobEventType.HOME : MobEventType.PAGE);
    }

    /**
     * Wraps page data under "data" with the list key under "k" for updateControlStates.
     */
    private void bindData(Map<String, Object> dataMap, MobEventType type) {
        Map<String, Object> returnDataMap = new HashMap<>(2);
        returnDataMap.put("k", "orglist");
        returnDataMap.put("data", dataMap);
        this.updateControlStates(returnDataMap, type);
    }


    /**
     * 生成页面数据.
     *
     * @param selectKey    选中id
     * @param rootTreeNode 树根节点
     * @return 页面数据结构
     */
    private Map<String, Object> getPageOrgData(Object selectKey, TreeNode rootTreeNode) {

        // A blank key falls back to the root id, so the first page shows the root and its
        // children.
        if(StringUtils.isBlank(selectKey)){
            selectKey = rootTreeNode.getId();
        }
        // A non-numeric key throws in parseLong. The lookup may return null, and convertToDataMap
        // then yields an empty map.
        long orgId = Long.parseLong(selectKey.toString());
        TreeNode treeNode = rootTreeNode.getTreeNode(selectKey.toString());
        Map<String, Object> currentDataMap = convertToDataMap(treeNode);

        boolean isRootOrg = Objects.equals(rootTreeNode.getId(), selectKey);
        //无根节点的设置.
        if (isRootOrg) {
            // The same map object is reused as the first list row below, so that row also carries
            // "hc" false.
            currentDataMap.put("hc", false);
        }
        //构造结构.
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("config", this.getConfig());
        // The page map holds "config", the current node's id, name and flags at top level, and the
        // child rows under "orgs".
        dataMap.putAll(currentDataMap);

        // Children are fetched through the tree, so a branch already opened is served from the
        // cached root; the request is limited to the cached org id range.
        List<TreeNode> children = this.getOrgTree().query(orgId, this.getCacheOrgIdRange());
        List<Map<String, Object>> dataMapList =
                this.convertToDataMapList(children, isRootOrg ? currentDataMap : null);

        dataMap.put(SUB_ORG, dataMapList);
        return dataMap;
    }


    /**
     * 转换为Map结构.
     *
     * @param children 树子节点.
     * @return 页面数据结构
     */
    private List<Map<String, Object>> convertToDataMapList(List<TreeNode> children) {
        return convertToDataMapList(children, null);
    }

    /**
     * 转换为Map结构.
     *
     * @param children   树子节点.
     * @param rootDataMap 根结点的datamap.（根节点下级返回空，且根节点为有效节点即非0的时，需要将根节点加入.）
     * @return 页面数据结构
     */
    private List<Map<String, Object>> convertToDataMapList(List<TreeNode> children, Map<String, Object> rootDataMap) {
        // A null or empty list counts as no children, so the result can still hold the root row.
        if (CollectionUtils.isEmpty(children)) {
            children = new ArrayList<>(0);
        }

        List<Map<String, Object>> dataMapList = new ArrayList<>(children.size());
        //是否上级返回的根节点是有效的.
        if (rootDataMap != null && !Objects.equals("0", rootDataMap.get("id"))) {
            // The root row is prepended only when given and not the global node. For example, root
            // "100" with two children gives [root, child1, child2], while root "0" gives only the
            // two children.
            dataMapList.add(rootDataMap);
        }

        for (TreeNode childNode : children) {
            Map<String, Object> orgDataMap = this.convertToDataMap(childNode);
            dataMapList.add(orgDataMap);
        }

        return dataMapList;
    }

    /**
     * 转换为Map结构.
     *
     * @param treeNode 树节点.
     * @return 页面数据结构
     */
    private Map<String, Object> convertToDataMap(TreeNode treeNode) {
        Map<String, Object> dataMap = new HashMap<>(8);
        if (treeNode == null) {
            return dataMap;
        }

        dataMap.put("id", treeNode.getId());
        dataMap.put("name", treeNode.getText());
        // "hp" is true for a non-blank parent id. "hc" is true whenever a child list object is
        // set, even an empty one, and false when the tree stored null for a childless node.
        dataMap.put("hp", StringUtils.isNotBlank(treeNode.getParentid()));
        dataMap.put("hc", treeNode.getChildren() != null);

        // "ca" is written only as false, for uncheckable nodes and for the global node "0";
        // otherwise the key is absent.
        if (!treeNode.isCheckable() || "0".equals(treeNode.getId())) {
            dataMap.put("ca", Boolean.FALSE);
        }
        return dataMap;
    }


    /**
     * 返回选中数据.
     *
     * @param selectedIds 选中id.
     * @return 返回数据.
     */
    @Override
    protected Object convertSelected(List<Long> selectedIds) {
        // Selected ids are resolved by a search under parent 0 filtered to exactly those ids,
        // then converted without a root row. An empty id list matches nothing.
        return convertToDataMapList(this.getOrgTree().query(0, new QFilter("id", "in", selectedIds)));
    }

    /**
     * 获取缓存上用的视图方案id.
     *
     * @return 视图方案id
     */
    @Override
    protected long getOrgViewId() {
        // A missing cache entry triggers initializeOrgView, which also caches the function id,
        // scheme number and property name; later calls parse the cached id.
        String orgViewSchemeId = getPageCache().get(ORG_VIEW_SCHEME_ID);
        if (orgViewSchemeId == null) {
            //未初始化则初始化组织视图.
            return initializeOrgView();
        } else {
            return Long.parseLong(orgViewSchemeId);
        }
    }


    /**
     * 初始化组织视图.
     */
    private long initializeOrgView() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //组织功能
        String orgFuncId = (String) formShowParameter.getCustomParam(ORG_FUNC_ID);
        //组织方案
        String orgViewSchemeNumber = (String) formShowParameter.getCustomParam(ORG_VIEW_SCHEME_NUMBER);

        String orgFuncPropName = "fisadministrative";
        // These defaults are kept only when neither orgFuncId nor the scheme number is supplied.
        long orgViewSchemeId = 1L;


        //默认行政组织.
        if (StringUtils.isBlank(orgFuncId) && StringUtils.isBlank(orgViewSchemeNumber)) {
            orgFuncId = "01";
            orgViewSchemeNumber = "01";
        } else {
            QFilter[] filters;
            // With only a function id, the function's default scheme is looked up. A scheme
            // number, when given, takes priority and the function id is not used in the filter.
            if (StringUtils.isBlank(orgViewSchemeNumber)) {
                QFilter treeTypeFilter = new QFilter("treetype", "=", orgFuncId);
                QFilter defaultFilter = new QFilter("isdefault", "=", true);
                filters = new QFilter[]{treeTypeFilter, defaultFilter};
            } else {
                //优先按方案进行的过滤
                QFilter numberFilter = new QFilter("number", "=", orgViewSchemeNumber);
                filters = new QFilter[]{numberFilter};
            }

            DynamicObject viewObject = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_org_viewschema",
                    "number,treetypeid.fnumber,treetypeid.propertyname", filters);

            // When no scheme matches, the method aborts with a business exception instead of
            // falling back to the defaults.
            if (viewObject == null) {
                throw new KDBizException(ResManager.loadKDString("请确认组织职能类型参数是否正确。", "OrgListPlugin_0", "bos-designer-plugin"));
            }

            // The loaded record overrides every parameter value, so the cached function id, scheme
            // number and property name all come from the same scheme.
            orgViewSchemeId = viewObject.getLong("id");
            orgFuncId = viewObject.getString("treetypeid.fnumber");
            orgViewSchemeNumber = viewObject.getString("number");
            orgFuncPropName = viewObject.getString("treetypeid.propertyname");
        }


        //放入缓存中.
        getPageCache().put(ORG_VIEW_SCHEME_ID, Long.toString(orgViewSchemeId));
        // All four values are written before returning, so any later getOrgViewId call takes the
        // cached branch.
        getPageCache().put(ORG_FUNC_ID, orgFuncId);
        getPageCache().put(ORG_VIEW_SCHEME_NUMBER, orgViewSchemeNumber);
        getPageCache().put("orgFuncPropName", orgFuncPropName);

        return orgViewSchemeId;
    }


    @Override
    protected String getDataListKey() {
        return ORG_LIST;
    }

    /**
     * 获取默认名称属性.
     *
     * @return 名称属性字段.
     */
    @Override
    protected String getDefaultNameProperty() {
        //组织显示设置
        return MobileListPluginUtils.getOrgNameDisplayPro(this.getView(), "bos_org");
    }

    @Override
    protected List<Long> getCacheIdRange() {
        return this.getCacheOrgIdRange();
    }

    @Override
    protected String getBizExtCaseNumber() {
        return "kd.bos.base.mobile.AbstractOrgMobileExtendHandler";
    }
}
