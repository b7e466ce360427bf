/*
 * Drives a form that compares two serialized versions of form or app metadata passed in as custom
 * parameters. When data is created the two versions run through an IXmlCompare twice, once for
 * differences only and once for the full tree, and every derived tree and node list is stored as
 * JSON in the page cache, where later event handlers read it back. afterBindData builds the
 * navigation tree, sorts its leaves by color into added, removed and edited lists, and fills the
 * detail grid. The show-diff checkbox, the type combo, search, expand/collapse and node clicks
 * then redraw from those cached values. The compare tab hands both versions to an embedded page,
 * and in dcs mode the pull and push buttons deploy or check in a version and return the result to
 * the parent view.
 */
package kd.bos.designer.meta.log;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.vercompare.DcTreeNode;
import kd.bos.metadata.vercompare.DcTreeNodeUtil;
import kd.bos.metadata.vercompare.FormMetaSerializer;
import kd.bos.metadata.vercompare.IXmlCompare;
import kd.bos.metadata.vercompare.XmlCompareFactory;
import kd.bos.metadata.vercompare.XmlFormMetadata;
import kd.bos.metadata.vercompare.app.XmlAppMetadata;
import kd.bos.servicehelper.util.VersionManageUtil;
import kd.bos.session.SessionKeys;

/**
 * Registered in registerListener as the listener for tree clicks, search enter and tab switches;
 * click, propertyChanged and confirmCallBack are reached through AbstractFormPlugin.
 */
public class MetaDataLogDiffPlugin extends AbstractFormPlugin implements TreeNodeClickListener,SearchEnterListener,TabSelectListener{

    private static final Log log = LogFactory.getLog( MetaDataLogDiffPlugin.class);

    /**
     * Resource project names passed to ResManager.loadKDString so the messages resolve in the
     * right resource set.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /** 构建树*/
    private static final String TREE_VIEW = "treeviewap";

    /** 构建树*/
    private static final String DIFF_TREE = "diffTree";

    /** 展示差异*/
    private static final String SHOW_DIFF = "showdiff";

    /** 属性名*/
    private static final String PROPERTY_NAME = "propertyname";
    /** 元素名 */
    private static final String ELEMENT_NAME = "elementname";

    /**
     * Node colors double as change markers: getChildList, setSimpleProperty and traversalTreeNode
     * compare TreeNode.getColor() with these three exact strings to tell added, removed and edited
     * elements apart, so a leaf with any other color lands in none of the three lists.
     */
    private static final String NODE_COLOR_ADD = "#1BA854";

    private static final String NODE_COLOR_REMOVE = "#FB2323";

    private static final String NODE_COLOR_EDIT = "#FF991C";

    private static final String CURRENT = "current";

    private static final String TARGET = "target";

    /**
     * Page-cache key of the tree currently shown; search, node clicks and expand/collapse all read
     * the tree from here rather than from the control, so every redraw must store its tree under
     * this key first.
     */
    private static final String TREE_N0DE_CACHE = "treeNodeCache";

    /**
     * Checked nodes; refreshTree re-checks them after each redraw and writes the possibly reduced
     * list back.
     */
    private static final String SELECT_TREE_NODES = "selectTreeNodes";

    private static final String SELECT_TREE_INDEX = "selectTreeIndex";

    /**
     * Built trees are cached under these two keys so toggling show-diff reuses them instead of
     * recomputing.
     */
    private static final String ALL_TREE_NODE = "allTreeNode";

    private static final String DIFF_TREE_NODE = "diffTreeNode";

    private static final String ALL_IDS = "allIds";

    /**
     * Leaf ids of the differences-only tree; deleteIds keeps only checked nodes whose id is in
     * this list.
     */
    private static final String DIFF_IDS = "diffIds";
    /** 当前能展示的节点id*/
    private static final String CURRENT_TREE_IDS = "currentTreeIds";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String NEXT_SELECT = "nextselect";

    private static final String BEFORE_COMPARE = "beforecompare";

    private static final String NEXT_COMPARE = "nextcompare";

    private static final String BEFORE_CHECK = "beforecheck";

    private static final String BTN_OK = "btnok";

    private static final String TAB_AP = "tabap";

    private static final String COMPARE = "compare";

    private static final String INIT_DC_TREE = "initDcTree";

    private static final String ALL_DC_TREE = "allDcTree";

    private static final String SUCCESS = "success";

    private static final String COMBO_FIELD = "combofield";

    private static final String ADD_TREE_NODE = "addTreeNode";

    private static final String REMOVE_TREE_NODE = "removeTreeNode";

    private static final String EDIT_TREE_NODE = "editTreeNode";

    private static final String IFRAME = "iframeap";

    private static final String SEARCH_AP = "searchap";

    private static final String SEARCH_TEXT = "searchText";

    private static final String SEARCH_INDEX = "searchIndex";

    private static final String NODE_LIST = "nodeList";


    private static final String UNFOLD_VECTOR = "unfoldvector";

    private static final String UNFOLD = "unfold";

    private static final String COLLAPSE_VECTOR = "collapsevector";

    private static final String COLLAPSE = "collapse";

    /**
     * Present once show-diff has been toggled at least once; refreshTree filters checked nodes
     * only after that.
     */
    private static final String IS_CHANGE = "isChange";
    /** 当前树状态*/
    private static final String CURRENT_STATUS = "currentStatus";

    /** 是否为布局元数据（元数据id与实体id不一致）*/
    private static final String IS_LAYOUT = "isLayout";

    private static final String FLEX_PANEL = "flexpanelap";

    /**
     * Set by loadFormMetadata or loadAppMetadata and read in afterCreateNewData for the root name
     * and number; stays null when loading failed, when the type matched neither branch, or when
     * loading was skipped because a version was blank or the tree is hidden.
     */
    private IXmlCompare xmlCompare;

    /**
     * 拉取
     * */
    private static final String PULL = "pull";
    /**
     * 推送
     * */
    private static final String PUSH = "push";


    /**
     * Every key given to addClickListeners reaches click, where the expand/collapse and pull/push
     * keys are acted on.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView treeView = (TreeView)this.getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);

        Search search = (Search)this.getView().getControl(SEARCH_AP);
        search.addEnterListener(this);

        this.addClickListeners(NEXT_SELECT,BEFORE_COMPARE,NEXT_COMPARE,BEFORE_CHECK,BTN_OK, UNFOLD_VECTOR,UNFOLD, COLLAPSE_VECTOR, COLLAPSE
        ,PULL,PUSH);

        Tab tab = (Tab)this.getView().getControl(TAB_AP);
        tab.addTabSelectListener(this);
    }

    /**
     * loadMetadata must run first, because the name and number below are read from the metadata it
     * parses into xmlCompare.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 加载元数据
        this.loadMetadata();

        FormShowParameter parameter = (FormShowParameter)this.getView().getFormShowParameter();
        // With a non-blank multiLang parameter, name and number come from the design-time
        // multilingual record; otherwise from the runtime metadata.
        Object multiLang = parameter.getCustomParam("multiLang");

        String name = null;
        String number = null;
        if(this.xmlCompare instanceof XmlFormMetadata){

            // getForm may be null, in which case name and number stay null.
            FormMetaSerializer baseSerializer = ((XmlFormMetadata) this.xmlCompare).getForm() != null ? ((XmlFormMetadata) this.xmlCompare).getForm().getBaseSerializer() : null;
            if(baseSerializer != null){
                if(StringUtils.isNotBlank(multiLang)){
                    name = baseSerializer.getDesignFormMetaL().getName();
                    number = baseSerializer.getDesignFormMetaL().getNumber();
                }else{
                    name = baseSerializer.getFormMetadata().getName().getLocaleValue();
                    number = baseSerializer.getFormMetadata().getKey();
                    // Outside the simplified and traditional Chinese locales the root text falls
                    // back to the key, so the tree root shows the number instead of the localized
                    // name.
                    if(Lang.zh_CN != Lang.get() && Lang.zh_TW != Lang.get()){
                        name = number;
                    }
                }
            }
        }else if(this.xmlCompare instanceof  XmlAppMetadata){
            if(StringUtils.isNotBlank(multiLang)){
                name = ((XmlAppMetadata) this.xmlCompare).getXcAppMetadata().getBaseSerializer().getDesignAppMetaL().getName();
                number = ((XmlAppMetadata) this.xmlCompare).getXcAppMetadata().getBaseSerializer().getDesignAppMetaL().getNumber();
            }else{
                name = ((XmlAppMetadata) this.xmlCompare).getXcAppMetadata().getBaseSerializer().getAppMetadata().getName().getLocaleValue();
                number = ((XmlAppMetadata) this.xmlCompare).getXcAppMetadata().getBaseSerializer().getAppMetadata().getNumber();
                if(Lang.zh_CN != Lang.get() && Lang.zh_TW != Lang.get()){
                    name = number;
                }
            }
        }
        // name becomes the root node text in getRootNode; a compared number replaces the one loadMetadata
        // cached from the number parameter and is read again by getUrlParams and getNumber.
        if (name != null) {
            this.getPageCache().put("name",name);
        }
        if (number != null) {
            this.getPageCache().put("number",number);
        }

        // dcs中添加拉取推送按钮
        dcsControlVisible(parameter);
    }

    /**
     * dcs模式时是否显示拉取推送按钮
     * @param parameter
     */
    private void dcsControlVisible(FormShowParameter parameter) {
        // Pull and push start hidden so they never show outside dcs mode; in dcs mode the wizard
        // and compare tab are hidden and at most one of the two is shown, chosen by operateBtn,
        // e.g. operateBtn set to pull shows only the pull button.
        this.getView().setVisible(Boolean.FALSE,new String[]{PULL,PUSH});
        boolean dcsMode = "dcs".equals(parameter.getCustomParam("mode"));
        if (dcsMode) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"wizardap",COMPARE});
            if (PULL.equals(parameter.getCustomParam("operateBtn"))){
                this.getView().setVisible(Boolean.TRUE,new String[]{PULL});
            } else if (PUSH.equals(parameter.getCustomParam("operateBtn"))){
                this.getView().setVisible(Boolean.TRUE,new String[]{PUSH});
            }
            // Only the exact string "true" hides the button bar.
            if ("true".equals(parameter.getCustomParam("hideCancel"))){
                this.getView().setVisible(Boolean.FALSE,new String[]{"buttonap"});
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        TreeView treeView = (TreeView)this.getView().getControl(TREE_VIEW);
        // The tree starts fully expanded, so only the collapse buttons remain visible.
        this.getView().setVisible(false,new String[]{UNFOLD,UNFOLD_VECTOR});

        // 上一次历史版本
        String baseDym = (String) this.getView().getFormShowParameter().getCustomParam("baseDym");
        String lastDym = (String) this.getView().getFormShowParameter().getCustomParam("lastDym");

        //只有单个版本查看时，不展示目录树，直接比对详细内容
        String isShowTree = (String)this.getView().getFormShowParameter().getCustomParam("isNotShowTree");
        // Same condition as the early return in loadMetadata: without both versions, or when the
        // caller asks for no tree, nothing was parsed and none of the tree cache keys exist, so
        // the left panel is hidden and the compare tab opened directly.
        if(StringUtils.isBlank(baseDym) || StringUtils.isBlank(lastDym) || Boolean.parseBoolean(isShowTree)){
            this.getView().setVisible(false,new String[]{FLEX_PANEL});
            Tab tab = (Tab)this.getView().getControl(TAB_AP);
            tab.activeTab("compare");
            return;
        }

        // The exception flag is set by the catch blocks of loadFormMetadata and loadAppMetadata;
        // the cached trees are then missing, so only the compare tab and an error are shown.
        if(Boolean.parseBoolean(this.getPageCache().get("exception"))){
            this.getView().setVisible(false,new String[]{FLEX_PANEL});
            Tab tab = (Tab)this.getView().getControl(TAB_AP);
            tab.activeTab("compare");
            this.getView().showErrorNotification(ResManager.loadKDString("当前元数据文件异常，无法展示比较内容，请检查元数据一致性。", "MetaDataLogDiffPlugin_1", BOS_DESIGNER_PLUGIN));
            return;
        }

        // Builds the differences-only tree and stores it as the current tree.
        TreeNode rootNode = initTreeNode(true);

        getCurrentTreeIds(rootNode);

        // Snapshot of the full diff tree; buildTree looks up the ancestors of filtered leaves
        // here.
        this.getPageCache().put(DIFF_TREE,SerializationUtils.toJsonString(rootNode));

        List<String> ids = new ArrayList<>(10);
        List<TreeNode> addTreeNode = new ArrayList<>(10);
        List<TreeNode> removeTreeNode = new ArrayList<>(10);
        List<TreeNode> editTreeNode = new ArrayList<>(10);
        List<TreeNode> selectTreeNodes = new ArrayList<>(10);
        // One walk fills everything: ids takes leaf ids, the three lists take leaves by color, and
        // selectTreeNodes takes every node, leaves and branches, each after its children.
        this.getChildList(rootNode,ids,addTreeNode,removeTreeNode,editTreeNode,selectTreeNodes);
        this.createIndex(selectTreeNodes);
        // getChildList already opened every node; this pass sets the same state explicitly before
        // the root is handed to the control.
        setNodeIsOpen(rootNode,true);

        // 获取不同的list
        this.getPageCache().put(DIFF_IDS, SerializationUtils.toJsonString(ids));
        this.getPageCache().put(ADD_TREE_NODE, SerializationUtils.toJsonString(addTreeNode));
        this.getPageCache().put(REMOVE_TREE_NODE, SerializationUtils.toJsonString(removeTreeNode));
        this.getPageCache().put(EDIT_TREE_NODE, SerializationUtils.toJsonString(editTreeNode));
        this.getPageCache().put(SELECT_TREE_NODES, SerializationUtils.toJsonString(selectTreeNodes));
        // Matches the fully expanded tree and the visible collapse buttons.
        this.getPageCache().put(CURRENT_STATUS, "1");
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        treeView.checkNode(rootNode);

        // Fills the grid for the whole tree so the first view is populated before any node is
        // clicked.
        this.setEntryEntity(rootNode);
    }

    /**
     * 载入待比较元数据
     */
    private void loadMetadata() {
        FormShowParameter parameter = (FormShowParameter)this.getView().getFormShowParameter();
        String baseDym = (String) parameter.getCustomParam("baseDym");
        String lastDym = (String) parameter.getCustomParam("lastDym");

        //只有单个版本查看时，不展示目录树
        String isShowTree = (String)parameter.getCustomParam("isNotShowTree");

        // Cached before the early return so getUrlParams and getNumber still have a number when
        // only one version is shown.
        String formNumber = (String) parameter.getCustomParam("number");

        if(StringUtils.isNotBlank(formNumber)){
            this.getPageCache().put("number",formNumber);
        }

        if(StringUtils.isBlank(baseDym) || StringUtils.isBlank(lastDym) || Boolean.parseBoolean(isShowTree)){
            return;
        }

        String metaType = (String) parameter.getCustomParam("metaType");


        // A blank type is treated as page; any type other than page or app loads nothing and
        // leaves xmlCompare null.
        if(StringUtils.equals("page",metaType) || StringUtils.isBlank(metaType)){
            this.getPageCache().put("metaType","page");
            this.loadFormMetadata(lastDym,baseDym);
        }else if(StringUtils.equals("app",metaType)){
            this.loadAppMetadata(lastDym,baseDym);
            this.getPageCache().put("metaType",metaType);
        }

    }

    /**
     * 表单元数据变化点提取
     *
     * @param lastDym 当前版本元数据
     * @param baseDym 上一个版本元数据
     */
    private void loadFormMetadata(String lastDym, String baseDym) {

        // compareToNode runs twice on the same comparer: with true for the differences-only tree
        // that opens the view, with false for the full tree shown when show-diff is unchecked.
        try {
            this.xmlCompare = XmlCompareFactory.get("XmlFormMetadata");

            List<DcTreeNode> dcTreeNodes = this.xmlCompare.compareToNode(lastDym, baseDym, true);

            List<DcTreeNode> allDcTreeNodes = this.xmlCompare.compareToNode(lastDym, baseDym, false);


            /**
             * 元数据id与实体id不一致时，标记为布局元数据
             */
            XmlFormMetadata xmlFormMetadata =  (XmlFormMetadata) xmlCompare;
            // Assumes getForm and its serializer are present after a successful compare; any
            // exception here falls into the catch below like a compare failure.
            FormMetadata formMetadata = xmlFormMetadata.getForm().getBaseSerializer().getFormMetadata();
            if(!StringUtils.equals(formMetadata.getId(),formMetadata.getEntityId())){
                this.getPageCache().put(IS_LAYOUT,"success");
                xmlFormMetadata.setLayout(true);
            }

            this.getPageCache().put(INIT_DC_TREE,SerializationUtils.toJsonString(dcTreeNodes));

            this.getPageCache().put(ALL_DC_TREE,SerializationUtils.toJsonString(allDcTreeNodes));
        }catch (Exception e){
            log.error(e);
            this.xmlCompare = null;
            this.getPageCache().put("exception","true");
            if(e.getMessage() != null && e.getMessage().contains("type is blank")){
                this.getPageCache().put("metaTypeBlank","true");
            }
        }
    }


    /**
     * 应用元数据变化点提取
     *
     * @param lastDym 当前版本元数据
     * @param baseDym 上一个版本元数据
     */
    private void loadAppMetadata(String lastDym, String baseDym) {

        // Same steps as loadFormMetadata without the layout check.
        try {
            this.xmlCompare = XmlCompareFactory.get("XmlAppMetadata");

            List<DcTreeNode> dcTreeNodes = this.xmlCompare.compareToNode(lastDym, baseDym, true);

            List<DcTreeNode> allDcTreeNodes = this.xmlCompare.compareToNode(lastDym, baseDym, false);

            this.getPageCache().put(INIT_DC_TREE,SerializationUtils.toJsonString(dcTreeNodes));

            this.getPageCache().put(ALL_DC_TREE,SerializationUtils.toJsonString(allDcTreeNodes));
        }catch (Exception e){
            log.error(e);
            this.xmlCompare = null;
            this.getPageCache().put("exception","true");
            if(e.getMessage() != null && e.getMessage().contains("type is blank")){
                this.getPageCache().put("metaTypeBlank","true");
            }
        }
    }


    /**
     * 获取根节点
     * @return TreeNode
     */
    private TreeNode getRootNode(){
        // 构建根节点
        TreeNode rootNode = new TreeNode("","","");
        String name = this.getPageCache().get("name");
        // A null or blank cached name gives an empty root text.
        if(StringUtils.isNotBlank(name)){
            rootNode.setText(name);
        }else{
            rootNode.setText("");
        }
        rootNode.setIsOpened(true);
        return rootNode;
    }

    /**
     * Whatever tree is returned also becomes the current tree that search, clicks and
     * expand/collapse read.
     */
    private TreeNode initTreeNode(boolean showDiff) {
        TreeNode rootNode = this.getLeftTreeNode(showDiff);

        this.getPageCache().put(TREE_N0DE_CACHE,SerializationUtils.toJsonString(rootNode));
        return rootNode;
    }

    /**
     *  获取左侧树实例
     * @return
     */
    private TreeNode getLeftTreeNode(boolean showDiff){

        // Each variant is built once and then served from DIFF_TREE_NODE or ALL_TREE_NODE; the
        // cached JSON is deserialized into a new object each time, so expand state changed on the
        // returned tree does not alter the cached copy.
        String initDcTree = this.getPageCache().get(INIT_DC_TREE);
        String allDcTree = this.getPageCache().get(ALL_DC_TREE);
        List<String> ids = new ArrayList<>(10);
        if(showDiff){
            String diffTreeNode = this.getPageCache().get(DIFF_TREE_NODE);
            if(diffTreeNode != null){
                return (TreeNode) SerializationUtils.fromJsonString(diffTreeNode,TreeNode.class);
            }

            TreeNode rootNode = this.getTreeByDiff(initDcTree,true);
            this.getPageCache().put(DIFF_TREE_NODE,SerializationUtils.toJsonString(rootNode));
            return rootNode;

        }else{
            String allTreeNode = this.getPageCache().get(ALL_TREE_NODE);
            if(allTreeNode != null){
                return (TreeNode) SerializationUtils.fromJsonString(allTreeNode,TreeNode.class);
            }
            TreeNode rootNode = this.getTreeByDiff(allDcTree,false);
            // Leaf ids of the full tree are stored under ALL_IDS alongside it.
            this.getChildList(rootNode,ids);
            this.getPageCache().put(ALL_TREE_NODE,SerializationUtils.toJsonString(rootNode));
            this.getPageCache().put(ALL_IDS,SerializationUtils.toJsonString(ids));
            return rootNode;
        }
    }


    /**
     * 根据原始树获取目标树
     * @param initDcTree 原始树
     * @param showDiff 是否只展示差异
     * @return 目标树
     */
    private TreeNode getTreeByDiff(String initDcTree, boolean showDiff){

        // Each top-level DcTreeNode is converted by DcTreeNodeUtil with the onlyDiff option and
        // hung under a fresh root carrying the cached name.
        TreeNode rootNode = getRootNode();
        DcTreeNodeUtil.BuildTreeOption option = new DcTreeNodeUtil.BuildTreeOption();
        option.setOnlyDiff(showDiff);
        List<DcTreeNode> dcTree = SerializationUtils.fromJsonStringToList(initDcTree,DcTreeNode.class);

        // 构建导航树
        for (DcTreeNode node : dcTree) {
            TreeNode formNode = DcTreeNodeUtil.buildTreeNode(node, option);
            rootNode.addChild(formNode);
        }
        return rootNode;
    }

    /**
     * Entering the same text again cycles through the matches of the last search: SEARCH_INDEX
     * holds the next position and wraps to 0, e.g. with 3 matches successive enters focus matches
     * 0, 1, 2, 0.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // 与上次搜索内容相同时，定位到下一个匹配节点
        String text = this.getPageCache().get(SEARCH_TEXT);
        TreeView treeView = (TreeView)this.getView().getControl(TREE_VIEW);
        if(searchText.equals(text)){
            String list = this.getPageCache().get(NODE_LIST);
            List<TreeNode> nodeList = SerializationUtils.fromJsonStringToList(list,TreeNode.class);
            if(nodeList.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项", "MetadataMergePlugin_0", BOS_DEVPORTAL_PLUGIN));
                return;
            }
            int index = Integer.parseInt(this.getPageCache().get(SEARCH_INDEX));
            if (index >= nodeList.size()) {
                index = 0;
            }
            TreeNode treeNode = nodeList.get(index);
            treeView.focusNode(treeNode);
            this.getPageCache().put(SEARCH_INDEX,String.valueOf(index + 1));
            return;
        }
        // New text is searched in the current tree, so a combo-filtered view only finds nodes it
        // shows.
        String node = this.getPageCache().get(TREE_N0DE_CACHE);


        TreeNode treeNode = (TreeNode)SerializationUtils.fromJsonString(node,TreeNode.class);
        List<TreeNode> selectNodes = new ArrayList<>(10);
        List<TreeNode> nodeList = treeNode.getTreeNodeListByText(selectNodes,searchText,100);
        // Text and results are cached even when nothing matched, so entering the same text again
        // reports the empty result without searching.
        this.getPageCache().put(SEARCH_TEXT,searchText);
        this.getPageCache().put(NODE_LIST,SerializationUtils.toJsonString(nodeList));

        if(nodeList.size() < 1){
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项","MetadataMergePlugin_0",BOS_DEVPORTAL_PLUGIN));
            return;
        }
        TreeNode selectTree = nodeList.get(0);
        this.getPageCache().put(SEARCH_INDEX,String.valueOf(1));
        treeView.focusNode(selectTree);
    }

    /**
     * Only the first ChangeData is read; clearing SEARCH_TEXT makes the next search run fresh
     * against the redrawn tree.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {


        String propertyName = e.getProperty().getName();
        ChangeData changeSet = e.getChangeSet()[0];

        this.getPageCache().remove(SEARCH_TEXT);

        // 展示差异
        if(SHOW_DIFF.equals(propertyName)){
            // The redraw keeps the current expand or collapse state from CURRENT_STATUS, and the
            // IS_CHANGE mark lets refreshTree filter checked nodes whenever show-diff is off.
            Boolean showDiff = (Boolean)changeSet.getNewValue();
            TreeNode rootNode = this.initTreeNode(showDiff);
            String currentStatus = this.getPageCache().get(CURRENT_STATUS);
            this.setNodeIsOpen(rootNode,StringUtils.equals("1",currentStatus));
            this.refreshTree(rootNode,showDiff);
            this.getPageCache().put(IS_CHANGE,"1");
        }else if(COMBO_FIELD.equals(propertyName)){
        // 下拉选择
            String type = (String)changeSet.getNewValue();
            TreeNode rootNode = null;
            // add, remove and edit rebuild a tree with only those leaves and their ancestors; any
            // other value returns to the cached differences-only tree, fully expanded.
            if(StringUtils.equals("add",type)){

                String addIds = this.getPageCache().get(ADD_TREE_NODE);
                List<TreeNode> addTreeNode = SerializationUtils.fromJsonStringToList(addIds,TreeNode.class);
                rootNode = this.buildTree(addTreeNode);
            }else if(StringUtils.equals("remove",type)){
                String removeIds = this.getPageCache().get(REMOVE_TREE_NODE);
                List<TreeNode> removeTreeNode = SerializationUtils.fromJsonStringToList(removeIds,TreeNode.class);
                rootNode = this.buildTree(removeTreeNode);
            }else if(StringUtils.equals("edit",type)){
                String editIds = this.getPageCache().get(EDIT_TREE_NODE);
                List<TreeNode> editTreeNode = SerializationUtils.fromJsonStringToList(editIds,TreeNode.class);
                rootNode = this.buildTree(editTreeNode);
            }else{
                rootNode = this.initTreeNode(true);
                this.setNodeIsOpen(rootNode,true);
            }
            // The filtered tree becomes the current tree for search and clicks; refreshTree gets
            // true so checked nodes are not filtered here.
            this.getCurrentTreeIds(rootNode);
            this.getPageCache().put(TREE_N0DE_CACHE,SerializationUtils.toJsonString(rootNode));
            this.refreshTree(rootNode,true);
        }
    }


    /**
     * Collects ids of every node in the tree, the root included, each after its children.
     */
    private void getCurrentTreeIds(TreeNode rootNode){
        List<String> currentIds = new ArrayList<>(10);
        this.getChild(rootNode,currentIds);
        this.getPageCache().put(CURRENT_TREE_IDS,SerializationUtils.toJsonString(currentIds));
    }


    /**
     * 刷新树控件
     * @param rootNode rootNode
     */
    private void refreshTree(TreeNode rootNode,Boolean showDiff){
        // The root is added and then updated so the control shows the new structure, then earlier
        // checked nodes are re-checked without cascading to their children.
        TreeView treeView = (TreeView)this.getView().getControl(TREE_VIEW);

        String nodes = this.getPageCache().get(SELECT_TREE_NODES);
        List<TreeNode> selectTreeNodes = SerializationUtils.fromJsonStringToList(nodes,TreeNode.class);

        // With show-diff off after a toggle, checked nodes whose id is not a leaf id of the diff
        // tree are dropped, and the reduced list is written back below, so later redraws keep the
        // smaller set.
        if(this.getPageCache().get(IS_CHANGE) != null && !showDiff){
            this.deleteIds(selectTreeNodes);
        }

        treeView.addNode(rootNode);
        treeView.updateNode(rootNode);

        if (!selectTreeNodes.isEmpty()){
            treeView.checkNodesWithoutChild(selectTreeNodes);
        }

        this.getPageCache().put(SELECT_TREE_NODES,SerializationUtils.toJsonString(selectTreeNodes));
    }

    /**
     * Removes in place from the list passed by refreshTree.
     */
    private void deleteIds(List<TreeNode> list){
        String ids = this.getPageCache().get(DIFF_IDS);
        List<String> diffIds = SerializationUtils.fromJsonStringToList(ids,String.class);
        list.removeIf(treeNode -> !diffIds.contains(treeNode.getId()));
    }


    /**
     * 设置树是否展开
     * @param treeNode treeNode
     * @param isOpen isOpen
     */
    private void setNodeIsOpen(TreeNode treeNode, boolean isOpen){
        // Children are set before the node itself; a null children list ends the recursion.
        if(treeNode.getChildren() != null){
            for (TreeNode node : treeNode.getChildren()) {
                this.setNodeIsOpen(node,isOpen);
            }
        }
        treeNode.setIsOpened(isOpen);
    }

    /**
     * A null list skips that kind of collection.
     */
    private void getChildList(TreeNode treeNode, List<String> ids){
        this.getChildList(treeNode,null,ids,null,null,null,null);
    }

    private void getChildList(TreeNode treeNode, List<String> ids,List<TreeNode> addList,List<TreeNode> removeList,List<TreeNode> editList,List<TreeNode> treeNodeList){
        this.getChildList(treeNode,null,ids,addList,removeList,editList,treeNodeList);
    }

    /**
     * Only nodes whose children list is null are collected into treeNodes, ids and the color
     * lists; a node with an empty children list counts as a branch and is never collected. Every
     * visited node is also marked opened, and when treeNodeList is given each node is appended
     * after its children.
     */
    private void getChildList(TreeNode treeNode,List<TreeNode> treeNodes,List<String> ids,List<TreeNode> addList,List<TreeNode> removeList,List<TreeNode> editList,List<TreeNode> treeNodeList){
        // 获取差异元素，既有颜色的节点收集起来
        if(treeNode.getChildren() != null){
            for (TreeNode node : treeNode.getChildren()) {
                this.getChildList(node,treeNodes,ids,addList,removeList,editList,treeNodeList);
            }
        }else{
            if(treeNodes != null){
                treeNodes.add(treeNode);
            }
            if(ids != null){
                ids.add(treeNode.getId());
            }
            if(addList != null && NODE_COLOR_ADD.equals(treeNode.getColor())) {
                addList.add(treeNode);
            }
            if(removeList != null && NODE_COLOR_REMOVE.equals(treeNode.getColor())) {
                removeList.add(treeNode);
            }
            if(editList != null && NODE_COLOR_EDIT.equals(treeNode.getColor())) {
                editList.add(treeNode);
            }
        }
        treeNode.setIsOpened(true);
        if(treeNodeList != null){
            treeNodeList.add(treeNode);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // The four expand/collapse keys share one handler that tells them apart by key.
        switch (key){
            case BEFORE_COMPARE:
            case NEXT_COMPARE:
            case BEFORE_CHECK:
                break;
            case UNFOLD:
            case UNFOLD_VECTOR:
            case COLLAPSE:
            case COLLAPSE_VECTOR:
                this.unfoldOrCollapseNode(key);
                break;
            case BTN_OK:
                break;
            case PULL:
                this.pull();
                break;
            case PUSH:
                this.push();
                break;
        }
    }

    /**
     * 操作节点展开、折叠
     * @param key
     */
    private void unfoldOrCollapseNode(String key){
        // Works on the current tree, so a combo-filtered view stays filtered; the open state is
        // set on a deserialized copy and not written back to the cache.
        String node = this.getPageCache().get(TREE_N0DE_CACHE);
        TreeNode treeNode = (TreeNode) SerializationUtils.fromJsonString(node,TreeNode.class);

        // 是否仅展示差异
        boolean showDiff = (Boolean)this.getModel().getValue(SHOW_DIFF);

        // Buttons swap visibility and the status is recorded so show-diff redraws reapply the same
        // state.
        if(UNFOLD.equals(key) || UNFOLD_VECTOR.equals(key)){
            this.getView().setVisible(false,new String[]{UNFOLD,UNFOLD_VECTOR});
            this.getView().setVisible(true,new String[]{COLLAPSE,COLLAPSE_VECTOR});
            this.getPageCache().put(CURRENT_STATUS,"1");
            this.setNodeIsOpen(treeNode,true);
        }else {
            this.getView().setVisible(true,new String[]{UNFOLD,UNFOLD_VECTOR});
            this.getView().setVisible(false,new String[]{COLLAPSE,COLLAPSE_VECTOR});
            this.getPageCache().put(CURRENT_STATUS,"0");
            this.setNodeIsOpen(treeNode,false);
        }
        this.refreshTree(treeNode,showDiff);

    }




    /**
     * 将xml生成为url传递给iframe
     *
     * @param mergeXml 快照
     * @param baseXml  基础版本
     */
    private void handleXmlToIframe(String mergeXml, String baseXml) {
        IFrame frame = (IFrame)this.getView().getControl(IFRAME);
        String urlParams = this.getUrlParams(mergeXml, baseXml);
        urlParams = getKdcdUrl(urlParams);
        // Parameters are joined as key#value pairs separated by &, with the account id appended
        // when needed, and the page path is relative.
        frame.setSrc("devtools/built-compare/gitResolve.html?" + urlParams);
    }

    /**
     * 构建url
     *
     * @param mergeXml 快照
     * @param baseXml  基础
     * @return hash
     */
    private String getUrlParams(String mergeXml, String baseXml) {

        String uuid = "test";

        FormShowParameter parameter = (FormShowParameter)this.getView().getFormShowParameter();
        String filePath = null;

        // filePath is / plus getNumber when a number is cached, else the filePath parameter; both
        // commit ids are then appended with $$ separators, e.g. cached number X with page type and
        // commits c1 and c2 give /X.dym$$c1$$c2.
        String number = (String)this.getPageCache().get("number");
        if(StringUtils.isNotBlank(number)){
            filePath = "/" + this.getNumber();
        }else{
            filePath = (String) parameter.getCustomParam("filePath");
        }


        String personalgitrepository = "";
        String oldCommitId = (String) parameter.getCustomParam("oldCommitId");
        String newCommitId = (String) parameter.getCustomParam("newCommitId");
        filePath = filePath + "$$" + oldCommitId + "$$" + newCommitId;
        String type = "log";
        // Both XML texts are compressed with VersionManageUtil and encoded with Encrypters;
        // mergeXml goes into gitrepository and baseXml into projecturl.
        String gitrepository = Encrypters.encode(VersionManageUtil.compress(mergeXml));
        String projectURL = Encrypters.encode(VersionManageUtil.compress(baseXml));

        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        String pageId = this.getView().getPageId();


        boolean isSave = false;
        // issave is always sent as false and personalgitrepository as empty.
        return "uuid#" + uuid + "&pageid#" + pageId + "&projecturl#" + projectURL + "&gitrepository#" + gitrepository + "&personalgitrepository#" + personalgitrepository
                + "&filepath#" + filePath + "&id#" + id + "&bizappid#" + bizAppId + "&type#" + type + "&issave#" + isSave;
    }

    /**
     * The account id is appended only when the tenant id marks an account session.
     */
    private String getKdcdUrl(String path){
        if(SessionKeys.isAccountSession(RequestContext.get().getTenantId())){
            return  path + "&kdcdc#" + RequestContext.get().getAccountId();
        }
        return path;
    }


    /**
     * An explicit number parameter wins as is; otherwise the cached number gets .dym for page or
     * blank type and .app for app, e.g. cached X with type app gives X.app; any other type gives
     * an empty string.
     */
    private String getNumber(){
        FormShowParameter parameter = (FormShowParameter)this.getView().getFormShowParameter();

        String name = (String) parameter.getCustomParam("number");

        if(StringUtils.isNotBlank(name)){
            return name;
        }

        String type = (String) parameter.getCustomParam("metaType");
        if(StringUtils.isBlank(type) || StringUtils.equals("page",type)){
            name = (String)this.getPageCache().get("number") + ".dym";
            return name;
        }else if(StringUtils.equals("app",type)){
            name = (String)this.getPageCache().get("number") + ".app";
            return name;
        }

        return "";
    }


    /**
     * Rebuilds a tree holding only the given leaves plus the ancestors they need, taken from the
     * DIFF_TREE snapshot; a leaf whose id is already present is skipped, so duplicates are added
     * once.
     */
    private TreeNode buildTree(List<TreeNode> nodes){

        TreeNode rootNode = this.getRootNode();

        String leftTree = this.getPageCache().get(DIFF_TREE);
        TreeNode leftRoot = (TreeNode) SerializationUtils.fromJsonString(leftTree,TreeNode.class);
        for (TreeNode node : nodes) {

            String parentId = node.getParentid();

            String id = node.getId();

            String text = node.getText();

            TreeNode treeNode = rootNode.getTreeNode(id);

            // The copy keeps color, long text and property data, so clicking it still fills the
            // grid.
            if (null == treeNode){
                TreeNode curNode = new TreeNode(parentId, id, text);

                curNode.setIsOpened(true);
                curNode.setColor(node.getColor());
                curNode.setLongText(node.getLongText());
                curNode.setData(node.getData());
                this.assembleSelectNode(leftRoot,rootNode,curNode);
            }
        }

        return rootNode;
    }

    /**
     * 这里要补充父节点
     * @param leftRoot
     * @param rightRoot
     * @param curNode
     */
    private void assembleSelectNode(TreeNode leftRoot,TreeNode rightRoot,TreeNode curNode){
        String parentId = curNode.getParentid();
        TreeNode parentNode = rightRoot.getTreeNode(parentId);
        if(null == parentNode){
            parentNode = leftRoot.getTreeNode(parentId);
            String parentid = parentNode.getParentid();
            TreeNode treeNode = new TreeNode(parentid,parentNode.getId(),parentNode.getText());
            treeNode.setColor(parentNode.getColor());
            treeNode.addChild(curNode);
            treeNode.setIsOpened(true);
            this.assembleSelectNode(leftRoot,rightRoot,treeNode);
        }else {
            parentNode.addChild(curNode);
        }
    }

    /**
     * The clicked id is looked up in the current cached tree; an id not found there yields null,
     * which setEntryEntity ignores.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String treeCache = this.getPageCache().get(TREE_N0DE_CACHE);
        TreeNode treeNode = (TreeNode) SerializationUtils.fromJsonString(treeCache,TreeNode.class);
        String nodeId = (String)evt.getNodeId();
        if(nodeId == null){
            return;
        }

        TreeNode node = treeNode.getTreeNode(nodeId);

        this.setEntryEntity(node);
    }

    /**
     * Stores the ids of the given nodes in the same order under SELECT_TREE_INDEX.
     */
    private void createIndex(List<TreeNode> selectTreeNodes){
        List<String> index = new ArrayList<>(selectTreeNodes.size());
        selectTreeNodes.forEach(node -> index.add(node.getId()));
        this.getPageCache().put(SELECT_TREE_INDEX,SerializationUtils.toJsonString(index));
    }

    /**
     * Adds ids of all nodes, each after its children.
     */
    private void getChild(TreeNode treeNode,List<String> list){
        if(treeNode.getChildren() != null){
            for (TreeNode node : treeNode.getChildren()) {
                this.getChild(node,list);
            }
        }
        list.add(treeNode.getId());
    }

    /**
     * 设置子实体
     * @param node
     */
    private void setEntryEntity(TreeNode node){
        if(node == null){
            return;
        }
        boolean isLeaf = (node.getChildren() != null && !node.getChildren().isEmpty());
        // 获取展示属性集合
        int size = 0;

        Map<TreeNode, List<Map<String, String>>> childProperties = this.getChildProperties(node,isLeaf);
        for (Map.Entry<TreeNode, List<Map<String, String>>> entry : childProperties.entrySet()) {
            if(entry.getValue() == null || entry.getValue().isEmpty()){
                size ++;
            }else if(!entry.getValue().isEmpty()){
                size += entry.getValue().size();
            }
        }

        // 先清空原有数据
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if(size == 0){
            return;
        }

        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY,size);

        // Values are written between beginInit and endInit, then the grid is refreshed once.
        this.getModel().beginInit();

        // 循环属性，给子实体赋值
        this.fillEntryProperty(childProperties);

        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }


    /**
     * index advances by the same rule used for counting rows, so each node's rows follow the
     * previous node's, e.g. a null entry at row 0 and two properties at rows 1 and 2 make the next
     * node start at row 3; all cell styles are applied in one call.
     */
    private void fillEntryProperty(Map<TreeNode, List<Map<String, String>>> childProperties){
        int index = 0;
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        List<CellStyle> cellStyles = new ArrayList<>(childProperties.size());
        for (Map.Entry<TreeNode, List<Map<String, String>>> entry : childProperties.entrySet()) {

            TreeNode node = entry.getKey();

            List<Map<String, String>> value = entry.getValue();

            setSimpleProperty(value,cellStyles,node,index);

            if(value == null || value.isEmpty()){
                index ++;
            }else{
                index += value.size();
            }
        }
        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * With no properties, a single row holding only the element name is written, and only for the
     * add or remove color; other nodes write nothing.
     */
    private void setSimpleProperty(List<Map<String, String>> map,List<CellStyle> cellStyles,TreeNode node,int index){

        String key = node.getText();

        if(map == null || map.isEmpty()){
            if(NODE_COLOR_ADD.equals(node.getColor()) || NODE_COLOR_REMOVE.equals(node.getColor())){
                this.getModel().setValue(ELEMENT_NAME,key,index);
                cellStyles.add(getCellStyle(index,node));
            }
            return;
        }

        for (int i = 0; i < map.size(); i++) {

            Map<String, String> property = map.get(i);
            String propertyName = property.get("name");
            String caption = property.get("caption");
            // A non-blank caption is appended in full-width parentheses after the property name.
            if(StringUtils.isNotBlank(caption)){
                propertyName = String.format("%s（%s）",propertyName,caption);
            }
            // Each row gets a style that colors its element name cell with the node color.
            CellStyle cellStyle = this.getCellStyle(i + index,node);
            cellStyles.add(cellStyle);
            String baseValue = property.get("baseValue");
            String currValue = property.get("currValue");
            this.getModel().setValue(ELEMENT_NAME, key, i + index);
            this.getModel().setValue(PROPERTY_NAME, propertyName, i + index);
            // currValue fills the current column and baseValue the target column.
            this.getModel().setValue(CURRENT, currValue, i + index);
            this.getModel().setValue(TARGET, baseValue, i + index);
        }
    }

    private CellStyle getCellStyle(int row,TreeNode node){
        CellStyle cellStyle = new CellStyle();
        cellStyle.setForeColor(node.getColor());
        cellStyle.setFieldKey(ELEMENT_NAME);
        cellStyle.setRow(row );
        return cellStyle;
    }


    /**
     * LinkedHashMap keeps traversal order, so rows follow the tree from the clicked node downward.
     */
    private Map<TreeNode,List<Map<String, String>>> getChildProperties(TreeNode node,boolean isLeaf){
        Map<TreeNode,List<Map<String, String>>> properties = new LinkedHashMap<>(16);
        this.traversalTreeNode(node,properties,isLeaf,0);
        return properties;
    }

    /**
     * When isLeaf is true, added or removed nodes are included with their property list at level 0
     * and as a null, one-row entry deeper, and edited nodes only when they carry properties; when
     * false, any node with a non-empty property list is included. level rises once for the node
     * and again after each child, so only the starting node is at level 0.
     */
    private void traversalTreeNode(TreeNode node,Map<TreeNode,List<Map<String, String>>> properties,boolean isLeaf,int level){
        if(node == null){
            return;
        }

        String text = node.getText();
        Object data = node.getData();
        // Node data is cast without a check and must be a list of string maps or null.
        List<Map<String, String>> map = (data == null) ? null : (List<Map<String, String>>)data;
        if(isLeaf){
            if(NODE_COLOR_ADD.equals(node.getColor()) || NODE_COLOR_REMOVE.equals(node.getColor())){
                if(level == 0){
                    properties.put(node, map);
                }else{
                    properties.put(node,null);
                }
            }else if(map != null && !map.isEmpty() && NODE_COLOR_EDIT.equals(node.getColor())){
                properties.put(node, map);
            }
        }else if(map != null && !map.isEmpty()){
            properties.put(node, map);
        }
        level++;
        if(node.getChildren() == null){
            return;
        }
        for (TreeNode treeNode : node.getChildren()) {
            this.traversalTreeNode(treeNode,properties,isLeaf,level);
            level++;
        }
    }

    /**
     * Every switch to the compare tab rebuilds the iframe URL; baseDym is passed as mergeXml and
     * lastDym as baseXml.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        if(COMPARE.equals(tabKey)) {
            String baseDym = (String) this.getView().getFormShowParameter().getCustomParam("baseDym");
            String lastDym = (String) this.getView().getFormShowParameter().getCustomParam("lastDym");
            // 组装xml
            this.handleXmlToIframe(baseDym, lastDym);
        }
    }

    /**
     * The metaTypeBlank flag from a failed load blocks pushing; with secondConfirm equal to "true"
     * the user confirms first through the pushConfirm callback, otherwise the push runs at once.
     */
    private void push(){

        if(Boolean.parseBoolean(this.getPageCache().get("metaTypeBlank"))){
            this.getView().showErrorNotification(ResManager.loadKDString("当前元数据ID不一致，无法推送，请检查元数据一致性。", "MetaDataLogDiffPlugin_2", BOS_DESIGNER_PLUGIN));
            return;
        }
        FormShowParameter parameter = (FormShowParameter) this.getView().getFormShowParameter();
        String secondConfirm = (String)parameter.getCustomParam("secondConfirm");
        if (StringUtils.equals(Boolean.TRUE.toString(),secondConfirm)){
            this.getView().showConfirm(ResManager.loadKDString("确定将当前数据中心版本推送至仓库吗？\r\n仓库元数据将被覆盖为当前数据中心版本","MetaDataLogRestorePlugin_6",BOS_DESIGNER_PLUGIN), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("pushConfirm"));
        } else {
            doPush();
        }
    }


    /**
     * Same flow as push, with the pullConfirm callback.
     */
    private void pull(){

        if(Boolean.parseBoolean(this.getPageCache().get("metaTypeBlank"))){
            this.getView().showErrorNotification(ResManager.loadKDString("当前元数据ID不一致，无法拉取，请检查元数据一致性。", "MetaDataLogDiffPlugin_3", BOS_DESIGNER_PLUGIN));
            return;
        }
        FormShowParameter parameter = (FormShowParameter) this.getView().getFormShowParameter();
        String secondConfirm = (String)parameter.getCustomParam("secondConfirm");
        if (StringUtils.equals(Boolean.TRUE.toString(),secondConfirm)){
            this.getView().showConfirm(ResManager.loadKDString("确定将拉取仓库元数据覆盖数据中心？\r\n数据中心将被覆盖为当前仓库元数据版本","MetaDataLogRestorePlugin_8",BOS_DESIGNER_PLUGIN), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("pullConfirm"));
        } else {
            doPull();
        }
    }

    /**
     * Yes on either confirm runs its action; Cancel on any confirm closes the form; other results
     * do nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        if ("pushConfirm".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            this.doPush();
        } else if ("pullConfirm".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            this.doPull();
        } else if(MessageBoxResult.Cancel.equals(e.getResult())){
            this.getView().close();
        }

    }

    /**
     * 推送
     */
    private void doPush(){
        // Checks in the baseDymTotal XML under the form, app and cloud numbers with type meta,
        // then returns the result map as JSON to the parent and closes.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String dcsGitXml = (String) formShowParameter.getCustomParam("baseDymTotal");

        // 元数据编号
        String formNumber = (String)formShowParameter.getCustomParam("formNumber");
        String appNumber = (String)formShowParameter.getCustomParam("appNumber");
        String cloudNumber = (String)formShowParameter.getCustomParam("cloudNumber");

        // When checkCanPullOrPush returns false, nothing is checked in and the form stays open.
        boolean canPush = DCSApiHandleUtil.checkCanPullOrPush(formNumber, appNumber, cloudNumber, this.getView());
        if (!canPush) return;
        Map<String, Object> returnDataResult = DCSApiHandleUtil.checkIn(dcsGitXml, formNumber, "meta", cloudNumber, appNumber,"from push",true);
        this.getView().returnDataToParent(SerializationUtils.toJsonString(returnDataResult));
        this.getView().close();
    }

    /**
     * 拉取
     */
    private void doPull(){
        // Deploys the baseDym XML into the unit and app resolved from the itemId instance id; a
        // blank itemId returns silently with the form open.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String dcsGitXml = (String) formShowParameter.getCustomParam("baseDym");

        // 数据中心对应实例id
        String formId = (String)formShowParameter.getCustomParam("itemId");
        if(StringUtils.isBlank(formId)){
            return;
        }
        // 元数据编号
        String formNumber = (String)formShowParameter.getCustomParam("formNumber");
        String appNumber = (String)formShowParameter.getCustomParam("appNumber");
        String cloudNumber = (String)formShowParameter.getCustomParam("cloudNumber");

        boolean canPush = DCSApiHandleUtil.checkCanPullOrPush(formNumber, appNumber, cloudNumber, this.getView());
        if (!canPush) return;

        String unitId = MetadataDao.getUnitIdFromUnitrel(formId);

        String appId = MetadataDao.getAppIdByFormId(formId);
        MetadataDao.deployMetadata(dcsGitXml,unitId,appId);

        // The parent receives a JSON map with success true and the form id, form number and app
        // number.
        Map<String,Object> msg = new HashMap<>(5);
        msg.put(SUCCESS,Boolean.TRUE);
        msg.put("formId",formId);
        msg.put("formNumber",formNumber);
        msg.put("appNumber",appNumber);
        this.getView().returnDataToParent(SerializationUtils.toJsonString(msg));
        this.getView().close();
    }


}
