/*
 * Builds a checkable tree of a form's fields or controls for a designer property dialog and
 * pre-checks the nodes that were already chosen. afterCreateNewData turns the "context" parameter
 * into a list and caches it. It then builds the tree according to controlType and serviceType,
 * caches the tree JSON and calls setCheckNodeList, which reads the saved value and caches the ids
 * to check. afterBindData later reloads both caches and checks the matching nodes. keyAndId reads
 * the cached context, so it only works after afterCreateNewData has stored it. Subclasses inherit
 * the node helpers and can switch keyType to change the ids of list-column leaves.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.cardentry.CardEntryViewAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListColumnGroupAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.report.ReportCommFilterPanelAp;
import kd.bos.metadata.report.ReportFilterAp;
import kd.bos.metadata.report.ReportMoreFilterPanelAp;
import kd.bos.metadata.treebuilder.ControlsTreeBuildOption;
import kd.bos.metadata.treebuilder.FormFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
  * @description 基础树刷新
  */
public abstract class BaseTreeFormPlugin extends AbstractFormPlugin implements TreeNodeCheckListener{
  /**
   * Key of the tree control; initialize attaches the check listener to this control.
   */
  static final String treeKey = "treeviewap";
  private static final String CONTEXT = "context";
  private static final String SERVICE_TYPE = "serviceType";
  private static final String CHECK_NODES = "checkNodes";
  private static final String FIELD_TREE = "fieldTree";
  /**
   * Saved entries chosen by setCheckNodeList; each map must carry an "Id" entry, because toString
   * is called on it.
   */
  List<Map<String,Object>> listMap = new ArrayList<>();
  /**
   * Ids or keys of the nodes to check. The list is cached under CHECK_NODES because afterBindData
   * reads the cache, not this field.
   */
  List<String> checkNodeIds = new ArrayList<>();
  TreeNode root = new TreeNode();
  protected static final int CONTROL_KEY = 1;
  protected static final int FIELD_KEY = 2;
  /**
   * Decides the id of list-column leaves in addNode: the column key with CONTROL_KEY, or the list
   * field id with FIELD_KEY.
   */
  protected int keyType = CONTROL_KEY;
  /**
   * Option for the controls tree (controlType 2). It excludes the form root, plain fields, tab
   * pages and filter panels, so only the remaining controls are offered.
   */
  private static ControlsTreeBuildOption CONTROLOPTION = new ControlsTreeBuildOption();
  static {
    CONTROLOPTION.addInvalidClassTypes(FormAp.class);
    CONTROLOPTION.addInvalidClassTypes(FieldAp.class);
    CONTROLOPTION.addInvalidClassTypes(TabPageAp.class);
    CONTROLOPTION.addInvalidClassTypes(FilterContainerAp.class);
    CONTROLOPTION.addInvalidClassTypes(ReportFilterAp.class);
    CONTROLOPTION.addInvalidClassTypes(ReportCommFilterPanelAp.class);
    CONTROLOPTION.addInvalidClassTypes(ReportMoreFilterPanelAp.class);
  }

  @Override
  public void initialize() {
    TreeView tree = getView().getControl(treeKey);
    tree.addTreeNodeCheckListener(this);
  }



  /*
   * 转换keyId
   */
  protected Map<String,List<String>> keyAndId(List<String> listValue,boolean keyToId) {
    // Maps each entry of listValue to the matching metadata item's id (keyToId true) or key
    // (false). Matching ignores case and skips the form root, and the first match wins. Entries
    // with no match are dropped from both lists, so "id"/"key" and "name" stay index-aligned; for
    // example, ["BillNo","xyz"] with only BillNo present gives one value and one name. A null
    // listValue gives an empty map.
    Map<String,List<String>> resultValue = new HashMap<>(16);
    if(listValue != null) {
      List<String> toValue = new ArrayList<>(10);
      List<String> listName = new ArrayList<>(10);
      // Rebuilds metadata from the context cached by afterCreateNewData, so that step must have
      // run first.
      List<Map<String,Object>> formContext = SerializationUtils.fromJsonString(this.getPageCache().get(CONTEXT), List.class);
      FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(formContext);
      for(String control : listValue) {
        String value = null;
        String name = null;
        for (ControlAp<?> element : formMetadata.getItems()) {
          if (element instanceof FormAp) {
            continue;
          }
          if(keyToId) {
            if(control.equalsIgnoreCase(element.getKey())) {
              value = element.getId();
              // A blank name is stored as "", so the name list holds an entry for every value
              // found.
              name = StringUtils.isBlank(element.getName()) ? "" : element.getName().toString();
              break;
            }
          }else{
            if(control.equalsIgnoreCase(element.getId())) {
              value = element.getKey();
              name = StringUtils.isBlank(element.getName()) ? "" : element.getName().toString();
              break;
            }
          }

        }
        if(value != null) {
          toValue.add(value);
          listName.add(name);
        }
      }
      if(keyToId) {
        resultValue.put("id", toValue);
      }else {
        resultValue.put("key", toValue);
      }
      resultValue.put("name", listName);

    }
    return resultValue;
  }

   /**
    * Fills checkNodeIds from the saved "value" JSON when it is present, otherwise from the
    * "selectedStatus" JSON list. The result is cached under CHECK_NODES for afterBindData.
    */
   protected void setCheckNodeList() {
      //勾选控件
      String value = (String)this.getView().getFormShowParameter().getCustomParams().get("value");
      if(value != null) {
        // serviceTypeId is required whenever value is given.
        String serviceTypeId = this.getView().getFormShowParameter().getCustomParams().get("serviceTypeId").toString();
        Map<String,Object> exp = SerializationUtils.fromJsonString(value, Map.class);
        // The list of saved entries depends on serviceTypeId. The two format actions keep
        // "DisplayStyles", any other id containing "Set" keeps "ClientProperties", and the rest
        // keep "Fields". The exact checks come first because both format ids also contain "Set".
        if(serviceTypeId.equals("ClientSetFieldfmtAction") || serviceTypeId.equals("SetFieldFmtAction")) {
          listMap = (List<Map<String, Object>>)exp.get("DisplayStyles");
        }  else if(serviceTypeId.contains("Set")) {
          listMap = (List<Map<String, Object>>)exp.get("ClientProperties");
        } else {
          listMap = (List<Map<String,Object>>)exp.get("Fields");
        }
        if(listMap != null && listMap.size() > 0) {
          for(Map<String,Object> fieldMap :listMap) {
            checkNodeIds.add(fieldMap.get("Id").toString());
          }
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing serviceType counts as 1.
        int serviceType = customParams.get(SERVICE_TYPE) == null ? 1 : (int) customParams.get(SERVICE_TYPE);
        // Entry-scoped trees (serviceType 2 or 8) and SetFieldFmtAction keep the saved ids as they
        // are. Other cases convert the ids to metadata keys through keyAndId, which drops any id
        // with no matching item.
        if(serviceType != 2 && serviceType != 8 && !serviceTypeId.equals("SetFieldFmtAction")) {
          Map<String,List<String>> resultValue = keyAndId(checkNodeIds,false);
          checkNodeIds = resultValue.get("key");
        }

      } else {
        String selectedStatus = (String)this.getView().getFormShowParameter().getCustomParams().get("selectedStatus");
        if (!StringUtils.isBlank(selectedStatus)) {
          // Used only when there is no saved value; the JSON must be a list of node ids.
          checkNodeIds.addAll((Collection) SerializationUtils.fromJsonString(selectedStatus, List.class));
        }
      }
      // Cached rather than only held in the field, since afterBindData reads it from the page
      // cache.
      this.getPageCache().put(CHECK_NODES,SerializationUtils.toJsonString(checkNodeIds));
   }

  /**
   * 加载树节点数据
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
    Object formContext = this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
    List<Map<String,Object>> formContext2 = new ArrayList<>();
    // The context parameter may be a single map or a list. A map is wrapped in a list; any other
    // type leaves the list empty.
    if(formContext instanceof Map) {
      Map<String,Object> tmp = (Map)formContext;
      formContext2.add(tmp);

    }else if(formContext instanceof List) {
      formContext2 = (List)formContext;
    }

    // Cached so that keyAndId can rebuild the form metadata later.
    this.getPageCache().put(CONTEXT, SerializationUtils.toJsonString(formContext2));
    Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
    TreeView tree = (TreeView) this.getView().getControl(treeKey);
    // controlType and serviceType are unboxed directly, so both parameters are required here.
    int controlType = (int) params.get("controlType");

    int serviceType = (int) params.get(SERVICE_TYPE);
    String controlId = (String) params.get("controlId");
    // A missing includeEmbedSubEntry defaults to true.
    boolean includeEmbedSubEntry = (params.get("includeEmbedSubEntry") == null ? true : (Boolean) params.get("includeEmbedSubEntry")); // 是否包含内嵌子实体

    // 初始化树
    if (controlType == 1) {
      // serviceType 2 or 8 builds only the fields inside the entry or list view that matches
      // controlId.
      if (serviceType == 2 || serviceType == 8)  {
        root = initTreeInEntry(formContext2, controlId);
      } else {
        // Otherwise a form field tree is built for the entity controlId, without FlatFieldAp
        // fields and without the parent entity.
        FormFieldTreeBuildOption option = new FormFieldTreeBuildOption();
        option.addInvalidClassTypes(FlatFieldAp.class);
        option.setCurrentEntityId(controlId);
        option.setIncludeParentEntity(false);
        option.setIncludeEmbedSubEntry(includeEmbedSubEntry);
        List<Map<String, Object>> entityMeta = propertyEditHelper.getEntityMeta(getView());
        boolean isCustomDesign = Boolean.parseBoolean((String)params.get("isCustomDesign"));//自定义设计器
        // In the custom designer, when the helper returns no entity metadata, the "entityMeta"
        // parameter is used instead.
        if(entityMeta ==null && isCustomDesign){
          entityMeta = (List<Map<String, Object>>)params.get("entityMeta");
        }
        root = FormTreeBuilder.buildFormFieldTree(formContext2, entityMeta,option);
      }

    } else if (controlType == 2) {
      // Any controlType other than 1 or 2 leaves root as the empty TreeNode from the field
      // initialiser.
      root = FormTreeBuilder.buildControlsTree(formContext2,CONTROLOPTION);

    }
    tree.addNode(root);
    root.setIsOpened(true);
    // The tree is cached so afterBindData can look up nodes. setCheckNodeList runs last because
    // its key lookup needs the context cached above.
    this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
    this.setCheckNodeList();
  }

  /**
   * 勾选树节点
   */
  @Override
  public void afterBindData(EventObject e) {
    // Reads the cached ids, not the instance field.
    List<String> checkNodeIds = SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES), List.class);
    String selectedStatus = (String)this.getView().getFormShowParameter().getCustomParams().get("selectedStatus");
    // Falls back to selectedStatus only when the cached list is empty.
    if(checkNodeIds.size() <=0 &&  !StringUtils.isBlank(selectedStatus)) {
      checkNodeIds.addAll((Collection) SerializationUtils.fromJsonString(selectedStatus, List.class));
    }
    TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
    List<TreeNode> checkNodes = new ArrayList<>(10);

    for (String key : checkNodeIds) {
      // Each id is resolved to its node in the cached tree, and all nodes are checked in a single
      // call.
      checkNodes.add(root.getTreeNode(key, 16));
    }
    TreeView tree = (TreeView) this.getView().getControl(treeKey);
    tree.checkNodes(checkNodes);
    // Both caches are rewritten, so later reads also see any ids merged from selectedStatus.
    this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
    this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));
  }

  /**
   * 实体内元素根节点
   */
  private TreeNode initTreeInEntry(List<Map<String, Object>> formContext, String controlId) {
    // Builds a tree rooted at the form's root control, whose text is its name or, when unnamed,
    // its key. Only children of an entry, list grid, list card or card entry view whose relevant
    // id equals controlId are added; all other views contribute nothing.
    FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(formContext);
    formMetadata.createIndex();
    String rootId = formMetadata.getRootAp().getKey();
    TreeNode root = new TreeNode();
    root.setParentid("");
    root.setId(rootId);
    if(formMetadata.getRootAp().getName() == null){
      root.setText(rootId);
    }else{
      root.setText(formMetadata.getRootAp().getName().toString());
    }

    for (ControlAp<?> control : formMetadata.getItems()) {
      if (!(control instanceof EntryAp) && !(control instanceof ListGridViewAp) && !(control instanceof ListCardViewAp) && !(control instanceof CardEntryViewAp))  {
        continue;
      }
      if (control instanceof ListCardViewAp) {
        // For list card views the first CardRowPanelAp is used, and that panel's id, not the
        // view's, must equal controlId. Its containers are expanded through getContainer, and its
        // fields and list columns become leaves directly under root.
        Optional<ControlAp<?>> op = ((ContainerAp)control).getItems().stream().filter(item -> item instanceof CardRowPanelAp).findFirst();
        if (op.isPresent()) {
          control = op.get();
          for (ControlAp<?> controlAp : ((ContainerAp)control).getItems()) {
            if (!control.getId().equals(controlId) ||
                !(controlAp instanceof ContainerAp) && !(controlAp instanceof FieldAp) && !(controlAp instanceof ListColumnAp)) {
              continue;
            }
            if (controlAp instanceof ContainerAp) {
              getContainer(root, (ContainerAp<?>)controlAp);
            } else {
              addNode(controlAp,root);
            }
          }
        }
      } else if(control instanceof CardEntryViewAp) {
        // Card entry views follow the same pattern with the first CardEntryRowAp, taking only
        // containers and fields.
        Optional<ControlAp<?>> op = ((ContainerAp)control).getItems().stream().filter(item -> item instanceof CardEntryRowAp).findFirst();
        if (op.isPresent()) {
          control = op.get();
          for (ControlAp<?> controlAp : ((ContainerAp)control).getItems()) {
            if (!control.getId().equals(controlId) ||
                !(controlAp instanceof ContainerAp) && !(controlAp instanceof FieldAp) ) {
              continue;
            }
            if (controlAp instanceof ContainerAp) {
              getContainer(root, (ContainerAp<?>)controlAp);
            } else {
              addNode(controlAp,root);
            }
          }
        }
      } else {
        for (ControlAp<?> controlAp : ((ContainerAp)control).getItems()) {
          // For entry and grid views the view's own id must equal controlId. Fields, list columns
          // and column groups qualify. A qualifying container becomes an intermediate node
          // parented by the view key, and its children are added recursively.
          if (!control.getId().equals(controlId) ||
              !(controlAp instanceof FieldAp) && !(controlAp instanceof ListColumnAp) && !(controlAp instanceof ListColumnGroupAp)) {
            continue;
          }
          if (controlAp instanceof ContainerAp) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(controlAp.getKey());
            treeNode.setText(controlAp.getName() == null ? controlAp.getKey() : controlAp.getName().toString());
            treeNode.setParentid(control.getKey());
            getContainer(treeNode, (ContainerAp<?>)controlAp);
            root.addChild(treeNode);
          } else {
              addNode(controlAp,root);
          }
        }
      }
    }
    return root;
  }

  /**
   * 递归ContainerAp容器子节点
   */
  public void getContainer(TreeNode entryNode, ContainerAp<?> control) {
    // Walks the items depth-first. Fields and list columns become leaves of entryNode. Non-empty
    // containers become child nodes (id is the key, parent is control's key) and are filled
    // recursively. Empty containers and other controls are skipped.
    for (ControlAp<?> controlAp : control.getItems()) {
      if (!(controlAp instanceof FieldAp) && !(controlAp instanceof ListColumnAp)) {
        if (controlAp instanceof ContainerAp && !((ContainerAp)controlAp).getItems().isEmpty()) {
          TreeNode treeNode = new TreeNode();
          treeNode.setId(controlAp.getKey());
          treeNode.setText(controlAp.getName() == null ? controlAp.getKey() : controlAp.getName().toString());
          treeNode.setParentid(control.getKey());
          getContainer(treeNode, (ContainerAp<?>)controlAp);
          entryNode.addChild(treeNode);
        }
      } else {
          addNode(controlAp,entryNode);
      }
    }
  }

  /**
   * Adds a leaf under root, with root's id as parent. The text is "name(key)", or
   * "name(listFieldId)" for list columns, and "" when the name is null. With FIELD_KEY, a list
   * column's node id becomes its list field id, so ids to check must use the same scheme.
   */
  public void addNode(ControlAp<?> controlAp,TreeNode root) {
    TreeNode fieldNode = new TreeNode();
    fieldNode.setParentid(root.getId());
    fieldNode.setId(controlAp.getKey());
    if (controlAp instanceof ListColumnAp) {
      ListColumnAp listColumnAp = (ListColumnAp)controlAp;
      fieldNode.setText(controlAp.getName() == null ? "" : controlAp.getName() + "(" + listColumnAp.getListFieldId() + ")");
      if (keyType == FIELD_KEY) {
        fieldNode.setId(listColumnAp.getListFieldId()); // id代表字段名
      }
    } else {
      fieldNode.setText(controlAp.getName() == null ? "" : controlAp.getName() + "(" + controlAp.getKey() + ")");
    }
    root.addChild(fieldNode);
  }
}
