/*
 * Builds the cloud and application tree for the designer. buildTree first loads two maps: each app
 * to its master app, and each master to its apps. It then either takes the runtime subsystem tree
 * from the service or, for design time, assembles clouds and apps from service rows. In the
 * design-time case it removes extension apps whose master sits under the same cloud. setRuntime
 * must be called before buildTree to choose the path, and the result is also stored as the root
 * node.
 */
package kd.bos.designer.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BizAppTreeBuilder {
    private TreeNode rootNode;
    /**
     * App id to master id; a master app maps to itself.
     */
    private Map<String, String> appMasterIds = new HashMap<>();
    /**
     * Master id to every app id that names it, including the master's own id.
     */
    private Map<String, List<String>> appExtIds = new HashMap<>();
    /**
     * Defaults to true, so without setRuntime(false) buildTree returns the service's runtime tree.
     */
    private boolean runtime = true;

    // 获取根节点
    public TreeNode getRootNode() {
        return this.rootNode;
    }

    // 设置根节点
    public void setRootNode(TreeNode rootNode) {
        this.rootNode = rootNode;
    }

    // 获取应用及其主应用的映射关系
    public Map<String, String> getAppMasterIds() {
        return this.appMasterIds;
    }

    // 获取主应用及其扩展应用的映射关系
    public Map<String, List<String>> getAppExtIds() {
        return this.appExtIds;
    }

    // 获取树结构的的正式版和设计版标识
    public boolean isRuntime() {
        return this.runtime;
    }

    // 设置树结构的正式版和设计版标识
    public void setRuntime(boolean runtime) {
        this.runtime = runtime;
    }

    // 获取云、应用树结构。需要先调用 setRuntime 设置获取运行时还是设计时数据
    public TreeNode buildTree() {
        // The maps are loaded only while empty, so later calls on the same instance reuse them.
        if (this.appMasterIds.isEmpty()) {
            buildAppMasterIdMap();
        }

        // 如果是运行版的话，直接返回云、应用树结构。
        if (this.isRuntime()) {
            // This path uses neither map, even though they are filled first.
            this.rootNode = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "app");
            return this.rootNode;
        }

        // 设计版的话就需要合并主应用在同一个环境下的扩展应用
        this.rootNode = this.buildDesignTreeNodes();
        this.rootNode = this.megerExtApp(this.rootNode);

        return this.rootNode;
    }

    // 遍历云、应用树结构，移除非主应用的扩展应用
    private TreeNode megerExtApp(TreeNode root) {
        // 遍历云和应用，每个节点直接下面挂扩展应用，移除扩展应用
        List<TreeNode> clouds = root.getChildren();
        if (clouds == null) {
            return root;
        }
        if (root.getChildren() == null || root.getChildren().isEmpty()) {
            return root;
        }

        Iterator<TreeNode> cloudIterator = root.getChildren().iterator();
        while (cloudIterator.hasNext()) {
            TreeNode cloudNode = cloudIterator.next();
            if (cloudNode.getChildren() == null || cloudNode.getChildren().isEmpty()) {
                continue;
            }

            // Apps are removed through the iterator, so the child list can change during the walk.
            Iterator<TreeNode> appIterator = cloudNode.getChildren().iterator();
            while (appIterator.hasNext()) {
                TreeNode appNode = appIterator.next();
                // Apps missing from the master map, or with a blank master id, are removed
                // outright.
                String masterId = this.getAppMasterIds().get(appNode.getId());
                // 如果应用没有对应的主应用，那么直接移除
                if (StringUtils.isBlank(masterId)) {
                    appIterator.remove();
                    continue;
                }
                // 如果应用的 id 不等于主应用 id 且主应用在云下的话，移除该扩展应用
                if (!StringUtils.equals(appNode.getId(), masterId) && !cloudNode.getChildPath(masterId).isEmpty()) {
                    appIterator.remove();
                }
            }
        }

        return root;
    }

    // 获取所有应用，得到应用和主应用的关系，以及主应用和扩展应用的关系
    private void buildAppMasterIdMap() {
        this.appMasterIds = new HashMap<>();
        this.appExtIds = new HashMap<>();
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        for (DynamicObject app : allApps) {
            String type = app.getString("type");
            String id = app.getString("id");
            String masterId = id;
            // Type "2" marks an extension app that takes its master from masterid; every other
            // type is its own master. Example: X of type 2 with masterid M gives appMasterIds X to
            // M and adds X to appExtIds[M].
            if (StringUtils.equals("2", type)) {
                masterId = app.getString("masterid");
            }

            this.appMasterIds.put(id, masterId);
            if (!this.appExtIds.containsKey(masterId)) {
                this.appExtIds.put(masterId, new ArrayList<>());
            }

            this.appExtIds.get(masterId).add(id);
        }
    }

    // 获取设计版的云、应用树结果
    private TreeNode buildDesignTreeNodes() {
        TreeNode root = new TreeNode();
        // Clouds use parent id "0", the root's id, but the root is not in allNodes. They therefore
        // fall to the else branch below and attach to the root directly.
        root.setId("0");
        root.setText(ResManager.loadKDString("业务云", "BizAppTreeBuilder_0", "bos-designer-plugin", new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        // Nodes are keyed by id, so a later node with the same id replaces an earlier one.
        Map<String, TreeNode> allNodes = new HashMap(16);
        List<TreeNode> cloudNodes = getCloudData();
        for (TreeNode node : cloudNodes) {
            allNodes.put(node.getId(), node);
        }
        List<TreeNode> appNodes = getAppData();
        for (TreeNode node : appNodes) {
            allNodes.put(node.getId(), node);
        }
        // Children are linked in HashMap iteration order, not in service row order. An app whose
        // bizcloud matches no loaded cloud is attached to the root.
        for (TreeNode node : allNodes.values()) {
            TreeNode parentNode = allNodes.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            } else {
                root.addChild(node);
            }
        }
        return root;
    }

    private List<TreeNode> getCloudData() {
        List<TreeNode> cloudNode = new ArrayList();
        DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
        for (DynamicObject cloud : clouds) {
            TreeNode node = new TreeNode();
            String nodeID = cloud.getString("id");
            node.setText(cloud.getString("name"));
            node.setParentid("0");
            node.setId(nodeID);
            cloudNode.add(node);
        }
        return cloudNode;
    }

    private List<TreeNode> getAppData() {
        List<TreeNode> appNode = new ArrayList();
        DynamicObjectCollection apps = BizAppServiceHelp.getAllBizApps();

        for (DynamicObject app : apps) {
            TreeNode node = new TreeNode();
            // The bizcloud value becomes the parent id that links the app under its cloud.
            String parentId = app.getString("bizcloud");
            String nodeID = app.getString("id");
            node.setId(nodeID);
            node.setParentid(parentId);
            node.setText(app.getString("name"));
            appNode.add(node);
        }
        return appNode;
    }
}
