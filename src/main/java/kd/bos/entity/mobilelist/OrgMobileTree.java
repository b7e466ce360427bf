/*
 * Holds the organization tree for one mobile page. It loads nodes on demand from
 * OrgUnitServiceHelper and keeps the root, with any opened branches, serialized in the page cache
 * under one key. initialize sets the root and caches it. getRootNode restores the root from that
 * cache when this instance has none, falling back to a placeholder node. Child queries answer from
 * branches already opened in the root; otherwise they fetch from the service, attach the result to
 * the matching node and re-cache the root. Each request parameter is built from the view id, name
 * property and order given to the constructor, plus the isQuery flag.
 */
package kd.bos.entity.mobilelist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 加载列表数的操作类
 *
 */
public class OrgMobileTree {
    private IFormView formView;
    private long viewId;
    private String nameProperty;
    private String orderBy;
    private static final String CACHE_ROOT_TREENODE = "orgMobileRootTreeNode";
    /**
     * This field is filled by initialize or lazily by getRootNode. Query paths read it through
     * getRootNode, so it is non-null when they use it.
     */
    private TreeNode rootNode;
    /**
     * This flag is read only when building parameters, where it switches on full names.
     */
    private boolean isQuery;

    public OrgMobileTree(IFormView formView, long viewId, String nameProperty, String orderBy) {
        this.formView = formView;
        this.viewId = viewId;
        this.nameProperty = nameProperty;
        this.orderBy = orderBy;
    }


    public TreeNode initialize(long orgId, List<Long> rangeOrgIds) {

        return this.initialize(orgId, rangeOrgIds, true);
    }

    /**
     * 初始化树，包含上级根节点（兄弟节点）和子节点
     *
     * @param orgId         组织
     * @param rangeOrgIds   权限过滤范围
     * @param cacheRootNode 是否立即缓存根节点
     * @return 返回树根节点.
     */
    public TreeNode initialize(long orgId, List<Long> rangeOrgIds, boolean cacheRootNode) {
        //权限范围为空时不查询
        if (rangeOrgIds == null || !rangeOrgIds.isEmpty()) {
            //1、获取根节点。
            OrgTreeParam orgTreeParam = this.getOrgTreeParam(orgId, rangeOrgIds, null);
            // A null range means unrestricted and an empty one skips this whole block. The service
            // is asked for orgId itself as the root; if that fails for a non-zero id, it retries
            // with the global id 0.
            rootNode = OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);

            //2、有可能orgId为组织id，查询不到使用全局组织0进行查询.
            if (rootNode == null && orgId != 0) {
                orgTreeParam.setId(0L);
                rootNode = OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
            }

            //3、orgId为全局组织0的查询上次节点会带当前节点的子节点 移动端显示上级的要求.
            if (orgId == 0 && rootNode != null && "0".equals(rootNode.getId())) {
                // Starting from the global node, its top-level children are fetched now. This
                // query also marks the root opened and caches it. If exactly one child is in
                // range, that child becomes the root with an empty child list.
                rootNode.setIsOpened(false);
                List<TreeNode> treeNodeList = this.query(orgId, rangeOrgIds);
                //组织只有全局组织，且全局组织可能用户范围内的组织.
                if (!CollectionUtils.isEmpty(treeNodeList) && treeNodeList.size() == 1) {
                    rootNode = treeNodeList.get(0);
                    rootNode.setChildren(new ArrayList<>());
                } else {
                    rootNode.setChildren(treeNodeList);
                }
            }
        }


        // When no root is available, the placeholder with a blank id is used, and OrgListPlugin
        // detects it by that blank id.
        if (rootNode == null) {
            //4、全未空结构设置.
            this.emptyRootNode();
        } else {
            //5、节点初始化.
            rootNode.setIsOpened(false);
            if (!rootNode.isLeaf()) {
                rootNode.setChildren(new ArrayList<>());
            }
        }


        //6、缓存.
        if (cacheRootNode) {
            // With cacheRootNode false, the root lives only on this instance until cacheRootNode
            // is called.
            this.cacheRootNode();
        }
        return rootNode;
    }


    /**
     * 创建为空的根节点.
     */
    private void emptyRootNode() {
        // The placeholder has a blank id and parent and is not checkable.
        rootNode = new TreeNode("", "", ResManager.loadKDString("暂无可选组织", "OrgMobileTree_0", "bos-designer-plugin"));
        rootNode.setCheckable(false);
    }


    /**
     * 缓存根节点.
     */
    public void cacheRootNode() {
        if (rootNode == null) {
            // Removing the entry makes a later getRootNode on a fresh instance fall back to the
            // placeholder.
            formView.getPageCache().remove(CACHE_ROOT_TREENODE);
        } else {
            formView.getPageCache().put(CACHE_ROOT_TREENODE, SerializationUtils.toJsonString(rootNode));
        }
    }


    /**
     * 获取树根节点
     *
     * @return 返回根节点
     */
    public TreeNode getRootNode() {
        if (rootNode == null) {
            String rootNodeCache = formView.getPageCache().get(CACHE_ROOT_TREENODE);
            // Restoring from JSON builds a new object graph, so later changes survive only if
            // re-cached, which query does after opening a node.
            if (StringUtils.isBlank(rootNodeCache)) {
                //缓存不命中的时候，执行空根节点设置.(查询不到根节点的时候，兜底执行).
                this.emptyRootNode();
            } else {
                //根节点缓存（针对响应式）
                rootNode = (TreeNode) SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
            }
        }
        return rootNode;
    }


    /**
     * 按指定id查询parent链
     *
     * @param nodeId id
     * @return parent链.
     */
    public List<TreeNode> queryParentNodeById(String nodeId) {
        List<TreeNode> treeNodeList;
        this.getRootNode();
        // The root's chain is just itself. Other nodes are looked up in the cached tree first,
        // then by a direct service query when not yet loaded.
        if (Objects.equals(rootNode.getId(), nodeId)) {
            treeNodeList = new ArrayList<>(1);
            treeNodeList.add(rootNode);
        } else {

            TreeNode treeNode = rootNode.getTreeNode(nodeId);
            if (treeNode == null) {
                //查询记录不为根节点的子节点.
                treeNode = this.queryOne(Long.parseLong(nodeId));
            }
            if (treeNode == null) {
                // An id the service cannot find gives an empty chain rather than null.
                return Collections.emptyList();
            }

            // The cached root is tried first, and only its null answer leads to a service query by
            // long number.
            String longNumber = treeNode.getLongNumber();

            //多层级时在rootnode中获取.
            treeNodeList = getParentFromRootNode(longNumber);
            if (treeNodeList == null) {
                //单层结构通过查询获取
                treeNodeList = queryParentNodeByNumber(longNumber);
            }
        }
        return treeNodeList;
    }


    /**
     * 是否从rootnode中直接取上级.
     */
    private List<TreeNode> getParentFromRootNode(String longNumber) {
        // This shortcut applies only under a global root "0" and only to a long number without
        // "!". Any other case returns null so the caller queries instead.
        if (!Objects.equals("0", this.rootNode.getId())) {
            return null;
        }

        if (StringUtils.isNotBlank(longNumber) && longNumber.indexOf("!") >= 0) {
            //不是一层结构要重新查询parent数据.
            return null;
        }

        List<TreeNode> parentNodes = new ArrayList<>(1);
        TreeNode rootNode = getRootNode();
        TreeNode parentNode = null;
        if (rootNode.getChildren() != null) {
            for (TreeNode child : rootNode.getChildren()) {
                // For example, long number "A" matches the child whose long number is "A", which
                // is the node itself; the root is used when no child matches.
                if (Objects.equals(child.getLongNumber(), longNumber)) {
                    parentNode = child;
                    break;
                }
            }
        }
        if (parentNode == null) {
            parentNode = rootNode;
        }

        parentNodes.add(parentNode);

        return parentNodes;
    }


    /**
     * 按照longNumber 获取指定节点.
     *
     * @param longNumber 长编码.
     * @return parent链.
     */
    public List<TreeNode> queryParentNodeByNumber(String longNumber) {
        // Without "!", the chain is just the root. For example, "A!B!C" splits into A, B and C,
        // and all three are loaded as one flat list ordered by long number, which includes the
        // node itself.
        if (StringUtils.isBlank(longNumber) || longNumber.indexOf("!") == -1) {
            //一级组织或者根节点的"0"作为上级点查询。
            List<TreeNode> parentNodes = new ArrayList<>(1);
            parentNodes.add(this.getRootNode());
            return parentNodes;
        } else {
            String[] numbers = StringUtils.split(longNumber, "!");
            QFilter numberFilter = new QFilter("number", "in", numbers);
            //查询 上级节点.
            OrgTreeParam orgTreeParam = this.getOrgTreeParam(0,null, numberFilter);
            orgTreeParam.setTreeBuildType(OrgTreeBuildType.QUERY_ALL_AS_LIST);
            orgTreeParam.setOrderBy("longnumber");

            // No tree node is passed, so the result is not attached to the cached tree.
            return this.query(orgTreeParam, null);
        }
    }

    /**
     * 通过ID查询单个组织数据.
     *
     * @param id id
     * @return 单个组织数据.
     */
    public TreeNode queryOne(long id) {
        // The id is used as the root of a tree request, so the result is that organization, or
        // null when the service finds none.
        OrgTreeParam orgTreeParam = getOrgTreeParam(id);
        return OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
    }

    public List<TreeNode> query(long orgId, List<Long> rangeOrgIds) {
        return this.query(orgId, rangeOrgIds, null);
    }


    public List<TreeNode> query(long orgId, QFilter customFilter) {
        return this.query(orgId, null, customFilter);
    }

    /**
     * 查询子节点.
     *
     * @param orgId       父节点.
     * @param rangeOrgIds 权限范围.
     * @return 子节点.
     */
    private List<TreeNode> query(long orgId, List<Long> rangeOrgIds, QFilter customFilter) {
        //无权限执行
        if (rangeOrgIds != null && rangeOrgIds.isEmpty()) {
            // A non-null but empty range means nothing is visible, so no service call is made.
            return new ArrayList<>(0);
        }

        TreeNode rootTreeNode = getRootNode();
        // Finding the parent in the cached tree lets an already opened branch be answered from
        // memory; a search (custom filter) always asks the service and is not stored in the tree.
        TreeNode treeNode = customFilter == null ? rootTreeNode.getTreeNode(Long.toString(orgId)) : null;

        return this.query(this.getOrgTreeParam(orgId, rangeOrgIds, customFilter), treeNode);
    }


    /**
     * 查询子节点.
     *
     * @param orgTreeParam 树查询参数.
     * @param treeNode     树点.
     * @return 子节点.
     */
    private List<TreeNode> query(OrgTreeParam orgTreeParam, TreeNode treeNode) {
        if (treeNode != null && treeNode.getIsOpened()) {
            // A stored null child list, which is kept for a branch that returned nothing, becomes
            // an empty list.
            return treeNode.getChildren() == null ? new ArrayList<>(0) : treeNode.getChildren();
        }
        //查询子组织.
        List<TreeNode> children = OrgUnitServiceHelper.getTreeChildren(orgTreeParam);

        if (treeNode != null) {
            treeNode.setIsOpened(true);
            // Storing null for no children makes OrgListPlugin report "hc" false for that node.
            // Re-caching the whole root keeps the opened branch across requests.
            treeNode.setChildren(children.isEmpty() ? null : children);

            this.cacheRootNode();
        }
        return children;
    }


    private OrgTreeParam getOrgTreeParam(long orgId, List<Long> rangeOrgIds, QFilter customFilter) {
        OrgTreeParam orgTreeParam = this.getOrgTreeParam(orgId);

        // A null range list leaves the request unrestricted.
        orgTreeParam.setOrgRangeList(rangeOrgIds);

        //搜索器的参数.
        if (customFilter != null) {
            orgTreeParam.getCustomFilterList().add(customFilter);
        }
        return orgTreeParam;
    }

    private OrgTreeParam getOrgTreeParam(long orgId) {
        OrgTreeParam orgTreeParam = new OrgTreeParam();
        orgTreeParam.setId(orgId);
        orgTreeParam.setOrgViewId(this.viewId);
        //矩阵视图暂用全部返回.
        if (!"0".equals(getRootNode().getId())) {
            // When the root is not the global node, id 0 is built as a flat list and other ids use
            // the default build type; under a global root the type is left unset. Calling
            // getRootNode here can restore the root from cache or create the placeholder.
            orgTreeParam.setTreeBuildType(orgId == 0 ? OrgTreeBuildType.QUERY_ALL_AS_LIST : null);
        }
        // Full names are requested only after setQuery(true), as the search in OrgListPlugin does.
        orgTreeParam.setNameProperty(nameProperty);
        orgTreeParam.setOrderBy(orderBy);
        // Every request includes disabled and frozen organizations and marks those inside the
        // range as checkable.
        orgTreeParam.setBuildRootNodeInRange(true);
        orgTreeParam.setReturnTreeNodeOrMap(true);
        //设置权限内的组织是否可选.
        orgTreeParam.setCheckAbleInRange(true);
        //是否包含禁用组织.
        orgTreeParam.setIncludeDisable(true);
        //是否包含冻结组织.
        orgTreeParam.setIncludeFreeze(true);
        //是否显示长名称
        orgTreeParam.setShowFullName(this.isQuery);
        return orgTreeParam;
    }


    public boolean isQuery() {
        return this.isQuery;
    }

    public void setQuery(boolean query) {
        this.isQuery = query;
    }

}
