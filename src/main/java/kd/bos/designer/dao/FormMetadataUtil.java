/*
 * Turns a serialized form layout into views the form designer can use. It rebuilds a FormMetadata
 * from a list of control maps, then either writes the form's fields as rows of an entry in an
 * IDataModel or builds TreeNode hierarchies of fields or controls. The instance methods share the
 * formMetadata field: initFields, initRootAndHeadField and initTreeControl each rebuild it from
 * the given context before reading it, and both initTreeField overloads depend on
 * initRootAndHeadField having just done so. The static methods decide whether a dropped element
 * fits a list, card, filter, sort or toolbar container, and read a domain model to see whether a
 * list column type supports ordering or filtering; both report through plain result maps.
 */
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.SeqColumnType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.entity.businessfield.ItemClassField;
import kd.bos.metadata.entity.businessfield.ItemClassTypeField;
import kd.bos.metadata.filter.CommonCheckBoxGroupFilterColumnAp;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.cardentry.CardEntryFlexPanelAp;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.cardentry.CardEntryViewAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.mcontrol.MToolbarAp;
import kd.bos.metadata.form.mcontrol.MobAdvFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobFilterSortAp;
import kd.bos.metadata.form.mcontrol.MobSortPanelAp;
import kd.bos.metadata.form.mcontrol.MobileSearchAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.CardFlexPanelAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListColumnGroupAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.list.MergeListColumnAp;
import kd.bos.metadata.list.QingViewAp;

/**
 * Use the seven-argument constructor before calling initFields, because addSimpleProperty writes
 * through model and the key fields it sets; the tree builders and static helpers read none of
 * those fields.
 */
public class FormMetadataUtil {

    /**
     * Written to only when isSupportListColumnOrderAndFilter fails to read the editor items.
     */
    private static final Log log = LogFactory.getLog(FormMetadataUtil.class);
    private static final String FORM_METADATA_UTIL_0 = "FormMetadataUtil_0";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * Map key that holds an element's type name; getFormMetadata reads it from the first item, and
     * isSupportCreateListUIElement writes it into newItem and subNewItem.
     */
    private static final String TYPE ="_Type_";
    private static final String MERGE_LIST_COLUMN_AP = "MergeListColumnAp";
    private static final String DATA_TYPE = "DataType";
    private static final String ENCRYPT = "Encrypt";
    private static final String COMMON_FILTER_AP_TYPE = "CommonFilterApType";
    private static final String ENTRY_ENTITY = "EntryEntity";
    private static final String SCHEME_FILTER_AP_TYPE = "SchemeFilterApType";
    private static final String SEQTYPE = "SeqType";
    private static final String BASEDATETYPE = "BaseDateType";
    private static final String FIELDTYPE = "FieldType";
    private static final String LOCK_KEY = "LockKey";
    public static final String IS_ENTITY_REF_FIELD = "isEntityRefField";
    private static final String SUCCESS = "success";
    /**
     * Element types that may not become columns under list grid, merged or grouped column
     * containers, but that keep their type unchanged when dropped into card row or card flex
     * panels.
     */
    private static final Set<String> exceptControls = new HashSet();
    /**
     * Name-segment column types, rejected as list columns just like exceptControls.
     */
    private static final String[] nameSegControls = new String[]{"NameSegTextListColumnAp", "NameSegComboListColumnAp", "NameSegBaseDataListColumnAp"};
    /**
     * Ids of the ColumnOrderAndFilter combo items: "0" grants both order and filter, "2" grants
     * order only and "3" filter only; an id matching none of these grants neither.
     */
    private static final String ORDER_FILTER = "0";
    private static final String NOT_ORDER_FILTER = "1";
    private static final String ORDER = "2";
    private static final String FILTER = "3";
    /**
     * Public keys of the map returned by isSupportListColumnOrderAndFilter, so callers can read
     * the two flags with them.
     */
    public static final String SUPPORT_ORDER = "supportOrder";
    public static final String SUPPORT_FILTER = "supportFilter";

    static {
        exceptControls.add("CardFlexPanelAp");
        exceptControls.add("CardSelectorAp");
        exceptControls.add("LabelAp");
        exceptControls.add("ButtonAp");
        exceptControls.add("ImageAp");
        exceptControls.add("IconAp");
        exceptControls.add("VectorAp");
    }

    /**
     * Target data model and the property keys that addSimpleProperty writes into: entryKey names
     * the entry, and the other four name its parent, field key, field name and selection columns.
     */
    IDataModel model;
    List<Map<String, Object>> formContext;
    String entryKey;
    String parentKey;
    String fieldIdKey;
    String fieldNameKey;
    String checkBoxKey;
    /**
     * Shared state that each entry method overwrites with freshly deserialized and indexed
     * metadata; tree methods read it after initRootAndHeadField has set it.
     */
    FormMetadata formMetadata;

    public FormMetadataUtil(IDataModel model, List<Map<String, Object>> formContext, String entryKey,
                            String parentKey, String fieldIdKey, String fieldNameKey, String checkBoxKey) {
        this.model = model;
        this.formContext = formContext;
        this.entryKey = entryKey;
        this.parentKey = parentKey;
        this.fieldIdKey = fieldIdKey;
        this.fieldNameKey = fieldNameKey;
        this.checkBoxKey = checkBoxKey;
    }

    /**
     * Leaves every instance field null, so this instance suits the tree builders, which take their
     * context as an argument, but not initFields.
     */
    public FormMetadataUtil() {
    }

    /**
     * The caller must pass a non-empty list whose first item carries _Type_: that type picks the
     * model type, and in turn the template used to deserialize. The list is wrapped as the Items
     * of a synthetic map typed FormMetadata, so the template sees a full form document.
     */
    public static FormMetadata getFormMetadata(List<Map<String, Object>> formContext) {
        Map<String, Object> formMeta = new HashMap<>();
        formMeta.put("Items", formContext);
        formMeta.put("_Type_", "FormMetadata");
        //获取className
        String type = formContext.get(0).get(TYPE).toString();
        // Maps the form class name taken from the first control to the model type that
        // FormTemplateFactory expects.
        String modelType = EntityMetadataUtil.getModelTypeByForm(type);
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        //反序列化为FormMetadata
        FormMetadata formMetadata = (FormMetadata) template.deserializeFromMap(formMeta, null);
        return formMetadata;
    }

    /**
     * Deserializes one control map with the template for the given model type; controlApToMap is
     * the reverse step for the same template.
     */
    public static ControlAp<?> getControlAp(String modelType, Map<String, Object> item) {
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        //json转反序列化 controlAp
        ControlAp<?> controlAp = (ControlAp<?>) template.deserializeFromMap(item, null);
        return controlAp;
    }

    public static Map<String, Object> controlApToMap(String modelType, ControlAp<?> ctlAp) {
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        Map<String, Object> controlAp = template.serializeToMap(ctlAp);
        return controlAp;
    }


    /**
     * Appends one new row to entryKey and fills its four columns; createNewEntryRow returns the
     * index that every following setValue call targets.
     */
    private void addSimpleProperty(String parentKeyValue, String fieldName, String fieldKey, boolean isSelected) {
        int rowKey = model.createNewEntryRow(entryKey);
        model.setValue(parentKey, parentKeyValue, rowKey);
        model.setValue(fieldIdKey, fieldKey, rowKey);
        model.setValue(fieldNameKey, fieldName, rowKey);
        model.setValue(checkBoxKey, isSelected, rowKey);
    }


    /**
     * 向上查找最近的单据体或表单根控件
     */
    private ControlAp<?> findTrueParent(String parentId){
        // Resolves the id through the index built by createIndex and climbs parent ids
        // recursively, returning the first EntryAp or FormAp, which is the control itself if it
        // already matches.
        ControlAp<?> parentControl = formMetadata.getItem(parentId);
        if (parentControl instanceof EntryAp
                || parentControl instanceof FormAp) {
            return parentControl;
        }else{
            return findTrueParent(parentControl.getParentId());
        }

    }
    /**
     * Records one field in all outputs: allMapFields keyed by field key, where a repeated key
     * overwrites the earlier name; the selected lists when its id is in selectedFields; and one
     * model row whose parent column holds the name of the nearest entry or form ancestor.
     */
    private void addControl(Map<String, String> allMapFields, List<String> selectedFields, List<String> selectedFieldKeys,
                             List<String> selectFieldsDesc, ControlAp<?> controlAp, boolean isOnlyHeader) {
        // A control without a parent id has no ancestor to resolve and is left out of every
        // output.
        if(controlAp.getParentId() == null){
            return;
        }
        ControlAp<?> parentControl = findTrueParent(controlAp.getParentId());
        // In header-only mode, fields whose nearest entry-or-form ancestor is an entry are dropped
        // before anything is recorded.
        if (parentControl instanceof EntryAp && isOnlyHeader) {
            return;
        }
        // Selection is matched on the control id, but the selected lists collect the key and name,
        // so callers pass ids in and get keys back.
        boolean isSelected = selectedFields.contains(controlAp.getId());
        if (isSelected) {
            selectedFieldKeys.add(controlAp.getKey());
            selectFieldsDesc.add(controlAp.getName() == null ? "" : controlAp.getName().toString());
        }
        String fieldName = controlAp.getName() == null ? "" : controlAp.getName().toString();
        String fieldKey = controlAp.getKey();
        allMapFields.put(fieldKey, fieldName);
        addSimpleProperty(parentControl.getName() == null ? parentControl.getKey() : parentControl.getName().toString(), fieldName, fieldKey, isSelected);
    }

    /**
     * Rebuilds formMetadata from formContext, splits its items into header fields and entry
     * fields, and feeds both lists through addControl. The output lists and map are filled in
     * place and nothing is returned.
     */
    public void initFields(List<String> selectedFields, Map<String, String> allMapFields, List<String> selectedFieldKeys,
                            List<String> selectFieldsDesc, boolean isOnlyHeader){
        //只包含单据头字段
        List<ControlAp<?>> controlAps = new ArrayList<>();
        //单据体字段
        List<ControlAp<?>> entryControlAps = new ArrayList<>();
        formMetadata = getFormMetadata(formContext);
        // The index must exist before findTrueParent calls getItem, which addControl relies on for
        // every field.
        formMetadata.createIndex();
        for (ControlAp<?> control: formMetadata.getItems()) {
            //普通字段
            if(control instanceof FieldAp && !(control instanceof EntryFieldAp)){
                controlAps.add(control);
            }else if(control instanceof EntryFieldAp){
                entryControlAps.add(control);
            }
        }
        //单据头加入model
        for (ControlAp<?> controlAp : controlAps) {
            // Header fields are added before entry fields, so header rows come first in the model
            // entry whatever order the items arrive in.
            addControl(allMapFields, selectedFields, selectedFieldKeys, selectFieldsDesc, controlAp, isOnlyHeader);
        }
        // Entry fields still pass through addControl, which drops them when isOnlyHeader is true.
        for (ControlAp<?> controlAp : entryControlAps) {
            addControl(allMapFields, selectedFields, selectedFieldKeys, selectFieldsDesc, controlAp, isOnlyHeader);
        }
    }

    /**
     * Starts from the root and header tree, then adds one node under the root for every EntryAp or
     * BillListAp. Each such node holds that container's fields, including fields nested in inner
     * containers, which getContainer lifts to the same level.
     */
    public TreeNode initTreeField(List<Map<String, Object>> formContext){
        // Also sets formMetadata, which the loop below reads.
        TreeNode root = initRootAndHeadField(formContext);
        for (ControlAp<?> control: formMetadata.getItems()) {
            // Only entries and bill lists get their own branch; header fields are already under
            // the head node.
            if(!(control instanceof EntryAp) && !(control instanceof BillListAp)){
                continue;
            }
            TreeNode entryNode = new TreeNode();
            entryNode.setParentid(root.getId());
            entryNode.setId(control.getKey());
            // Falls back to the key when the entry has no name, so the node label is never built
            // from null.
            if(control.getName() == null){
                entryNode.setText(control.getKey() + ResManager.loadKDString(ResManager.loadKDString("(单据体)",
                        "FormMestadataUtil_7", BOS_DESIGNER_PLUGIN), FORM_METADATA_UTIL_0, BOS_DESIGNER_PLUGIN));
            }else{
                entryNode.setText(control.getName().toString() + ResManager.loadKDString(ResManager.loadKDString("(单据体)",
                        "FormMestadataUtil_7", BOS_DESIGNER_PLUGIN), FORM_METADATA_UTIL_0, BOS_DESIGNER_PLUGIN));
            }
            // Both branches produce a ContainerAp, so only the container's direct items are walked
            // here; deeper levels go through getContainer.
            for(ControlAp<?> controlAp: ((ContainerAp<?>)(control instanceof EntryAp ? ((EntryAp)control) : ((BillListAp)control))).getItems()){
                if(controlAp instanceof FieldAp){
                    TreeNode fieldNode = new TreeNode();
                    fieldNode.setParentid(control.getKey());
                    // Leaf ids are field keys and parent ids are container keys, so lookups on the
                    // tree go by key, not by id. A field with no name gets an empty label;
                    // otherwise the label is the name followed by the key in brackets.
                    fieldNode.setId(controlAp.getKey());
                    fieldNode.setText(controlAp.getName() == null ? "" : controlAp.getName() +
                            "(" + controlAp.getKey() + ")");
                    entryNode.addChild(fieldNode);
                }else if(controlAp instanceof ContainerAp){
                    // Nested containers add no node of their own; their fields are attached
                    // directly to entryNode.
                    getContainer(entryNode, (ContainerAp<?>) controlAp);
                }

            }
            root.addChild(entryNode);
        }

        return root;
    }

    /**
     * Rebuilds formMetadata and returns a root node keyed by the root control's key, with a head
     * node that holds every FieldAp that is not an EntryFieldAp.
     */
    public TreeNode initRootAndHeadField(List<Map<String, Object>> formContext){
        formMetadata = getFormMetadata(formContext);
        formMetadata.createIndex();
        String rootId = formMetadata.getRootAp().getKey();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId(rootId);
        // Uses the root key as the label when the root control has no name.
        if(formMetadata.getRootAp().getName() == null){
            root.setText(rootId);
        }else{
            root.setText(formMetadata.getRootAp().getName().toString());
        }

        // Fixed id, so callers can tell the header branch apart from the entry branches, which use
        // control keys.
        String headId = "_headNode_";
        TreeNode headNode = new TreeNode();
        headNode.setParentid(rootId);
        headNode.setId(headId);
        headNode.setText(ResManager.loadKDString("单据头", "FormMetadataUtil_1",BOS_DESIGNER_PLUGIN));
        for (ControlAp<?> control: formMetadata.getItems()) {
            if(control instanceof FieldAp && !(control instanceof EntryFieldAp)){
                //字段加入root.
                TreeNode fieldNode = new TreeNode();
                fieldNode.setParentid(headId);
                fieldNode.setId(control.getKey());
                fieldNode.setText(control.getName() == null ? "" : control.getName() +
                        "(" + control.getKey() + ")");
                headNode.addChild(fieldNode);
            }
        }
        // The head node is attached only when at least one header field was found, so a form
        // without header fields yields a root with no head branch.
        if(headNode.getChildren() != null && !headNode.getChildren().isEmpty()){
            root.addChild(headNode);
        }

        return root;
    }

    /**
     * Same as the one-argument overload, but only the entry or bill list whose id equals controlId
     * gets a branch; when no control matches, the result holds only the root and head nodes.
     */
    public TreeNode initTreeField(List<Map<String, Object>> formContext, String controlId){
        TreeNode root = initRootAndHeadField(formContext);
        for (ControlAp<?> control: formMetadata.getItems()) {
            // Compares on getId although nodes are keyed by getKey, so controlId must be the
            // control id, not its key.
            if((!(control instanceof EntryAp) && !(control instanceof BillListAp))
                    || !control.getId().equals(controlId)){
                continue;
            }
            TreeNode entryNode = new TreeNode();
            entryNode.setParentid(root.getId());
            entryNode.setId(control.getKey());
            if(control.getName() == null){
                entryNode.setText(control.getKey() + ResManager.loadKDString(ResManager.loadKDString("(单据体)",
                        "FormMestadataUtil_7", BOS_DESIGNER_PLUGIN), FORM_METADATA_UTIL_0, BOS_DESIGNER_PLUGIN));
            }else{
                entryNode.setText(control.getName().toString() + ResManager.loadKDString(ResManager.loadKDString("(单据体)",
                        "FormMestadataUtil_7", BOS_DESIGNER_PLUGIN), FORM_METADATA_UTIL_0, BOS_DESIGNER_PLUGIN));
            }
            for(ControlAp<?> controlAp: ((ContainerAp<?>)(control instanceof EntryAp ? ((EntryAp)control) : ((BillListAp)control))).getItems()){
                if(controlAp instanceof FieldAp){

                    TreeNode fieldNode = new TreeNode();
                    fieldNode.setParentid(control.getKey());
                    fieldNode.setId(controlAp.getKey());
                    fieldNode.setText(controlAp.getName() == null ? "" : controlAp.getName() +
                            "(" + controlAp.getKey() + ")");
                    entryNode.addChild(fieldNode);
                }else if(controlAp instanceof ContainerAp){
                    getContainer(entryNode, (ContainerAp<?>) controlAp);
                }

            }
            root.addChild(entryNode);
        }

        return root;
    }

    /**
     * Recursively walks a container and hangs every ListColumnAp or FieldAp found at any depth
     * directly on entryNode, flattening the container levels; items that are neither a field nor a
     * container are skipped.
     */
    public void getContainer(TreeNode entryNode, ContainerAp<?> control){
        for (ControlAp<?> controlAp: control.getItems()) {
            if(controlAp instanceof ListColumnAp || controlAp instanceof FieldAp){
                TreeNode node = new TreeNode();
                // Parent id is entryNode's id even for deeply nested fields, which matches the
                // flat tree this method builds.
                node.setParentid(entryNode.getId());
                node.setId(controlAp.getKey());
                node.setText(controlAp.getName() == null ? "" : controlAp.getName() +
                        "(" + controlAp.getKey() + ")");
                entryNode.addChild(node);
            }else if(controlAp instanceof ContainerAp){
                getContainer(entryNode, (ContainerAp<?>) controlAp);
            }
        }
    }

    /**
     * Rebuilds formMetadata and groups every non-field control under a category node: entries,
     * panels, tabs, card-entry controls and the rest. Each category node gets a fixed id and a
     * localized label, and sits under a root keyed by the root control's key.
     */
    public TreeNode initTreeControl(List<Map<String, Object>> formContext){

        // Only the values are used: containsValue below tests each control's exact runtime class
        // against this set, so subclasses of these card types do not match.
        Map<String, Object> cardentry = new HashMap<>();
        cardentry.put("CardEntryAp",CardEntryAp.class);
        cardentry.put("CardEntryFieldAp",CardEntryFieldAp.class);
        cardentry.put("CardEntryFlexPanelAp",CardEntryFlexPanelAp.class);
        cardentry.put("CardEntryRowAp",CardEntryRowAp.class);
        cardentry.put("CardEntryViewAp",CardEntryViewAp.class);

        formMetadata = getFormMetadata(formContext);
        formMetadata.createIndex();
        String headId = formMetadata.getRootAp().getKey();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId(headId);

        // Falls back to the metadata key, not the root control key, when the root control has no
        // name.
        String text = formMetadata.getRootAp().getName() == null ? formMetadata.getKey() : formMetadata.getRootAp().getName().toString();
        root.setText(text);
        String key;
        String valueId;
        // Category label to member nodes, and in mapId below category label to fixed category id;
        // both are keyed by the localized label, so two categories must never share a label.
        Map<String,List<TreeNode>> mapLN = new HashMap<>();
        key="";
        valueId="";
        Map<String,String> mapId = new HashMap<>();
        //add every node
        for (ControlAp controlAp: formMetadata.getItems()) {
            TreeNode node = new TreeNode();
            // Fields, tab pages and the form itself get no node; tab pages appear only as children
            // of their TabAp.
            if(controlAp instanceof FieldAp
                    || controlAp instanceof TabPageAp
                    || controlAp instanceof FormAp
            ){
                continue;
            }else if(controlAp instanceof EntryAp){
                key = ResManager.loadKDString("单据体类","FormMetadataUtil_2",BOS_DESIGNER_PLUGIN);
                valueId="ent_ry_001";
            }else if(controlAp instanceof FlexPanelAp){
                key = ResManager.loadKDString("面板类","FormMetadataUtil_3",BOS_DESIGNER_PLUGIN);
                valueId="fl_ex_001";
            }else if(controlAp instanceof TabAp){
                key = ResManager.loadKDString("页签类","FormMetadataUtil_4",BOS_DESIGNER_PLUGIN);
                valueId="ta_b_001";
                // A tab's node also lists its pages as children keyed by page key, giving a
                // two-level branch for tabs.
                for(ControlAp<?> control: ((TabAp)controlAp).getItems()){
                    TreeNode entryControlNode = new TreeNode();
                    entryControlNode.setParentid(controlAp.getKey());
                    entryControlNode.setId(control.getKey());
                    entryControlNode.setText(control.getName() == null ? "" : control.getName() +
                            "(" + control.getKey() + ")");
                    node.addChild(entryControlNode);
                }
            }else if(cardentry.containsValue(controlAp.getClass())){
                key = ResManager.loadKDString("卡片类","FormMetadataUtil_5",BOS_DESIGNER_PLUGIN);
                valueId="ca_rd_001";
            }else{
                key = ResManager.loadKDString("其他控件类","FormMetadataUtil_6",BOS_DESIGNER_PLUGIN);
                valueId="oth_er_001";
            }
            // Points at the category id, such as "ta_b_001" for tabs, which the category node
            // created below takes as its own id.
            node.setParentid(valueId);
            node.setId(controlAp.getKey());

            node.setText(controlAp.getName() == null ? "" : controlAp.getName() +
                    "(" + controlAp.getKey() + ")");

            // The first control of a category creates its list and records its id; later ones only
            // append.
            if(!mapLN.containsKey(key)){
                List<TreeNode> nodes = new ArrayList();
                mapLN.put(key,nodes);
                mapId.put(key,valueId);
            }
            mapLN.get(key).add(node);
        }
        // HashMap iteration decides the order of category nodes under the root, so that order is
        // not fixed.
        for (Map.Entry<String, List<TreeNode>> entry : mapLN.entrySet()) {
            TreeNode node = new TreeNode();
            List<TreeNode> listNode = entry.getValue();
            for(TreeNode treeNode: listNode){
                node.addChild(treeNode);
            }
            node.setParentid(headId);
            node.setId(mapId.get(entry.getKey()));
            node.setText(entry.getKey());
            root.addChild(node);
        }
        return root;
    }


    /**
     * Checks in a fixed order whether the dragged entity element may enter parentContainer and, if
     * so, which element type to create. On rejection the result holds success=false and a
     * localized msg; on acceptance it holds success=true, newItem with _Type_ and any extra flags,
     * and subNewItem, which is null except for checkbox common filters.
     */
    public static Map<String, Object> isSupportCreateListUIElement(Map<String, Object> entityNodeItem,
                                                                   ControlAp<?> parentContainer) {
        Map<String, Object> result = new HashMap<>(10);
        Object type = entityNodeItem.get("Type");
        Map<String, Object> newItem = new HashMap<>(1);
        // Set only when a checkbox field goes into the common filter container, where the group
        // control and its inner filter column must both be created.
        Map<String, Object> subNewItem = null;
        //检测是否是轻分析视图下面的控件
        if (parentContainer instanceof QingViewAp &&
                (entityNodeItem.get("IsFieldPropAliasEmpty") == null || Boolean.parseBoolean(
                        entityNodeItem.get("IsFieldPropAliasEmpty").toString()))) {
            // A QingViewAp parent rejects the element when IsFieldPropAliasEmpty is missing or
            // parses as true, before any type check.
            fillErrorMsg(result, ResManager.loadKDString("轻分析视图不支持没有字段名的字段。", "ListCreateUIElemntListener_0", BOS_DESIGNER_PLUGIN));
            return result;
        }
        // Toolbar elements are matched on their own type first, whatever the container, and are
        // created with LockKey and the multiple-toolbar flag set.
        if ("MToolbarAp".equals(type)) {
            //多级工具栏节点
            newItem.put(TYPE, type);
            newItem.put(LOCK_KEY, true);
            newItem.put("isMultipleToolbar", true);
        } else if (parentContainer instanceof ListGridViewAp || parentContainer instanceof MergeListColumnAp
                || parentContainer instanceof ListColumnGroupAp) {
            // The order of these checks matters: nesting a merged column in a merged column,
            // exceptControls and name-segment types are rejected for all three list containers
            // before the container-specific rules run.
            if (MERGE_LIST_COLUMN_AP.equals(type) && parentContainer instanceof MergeListColumnAp) {
                fillErrorMsg(result, ResManager.loadKDString("合并列表字段不允许嵌套使用。", "ListCreateUIElemntListener_1", BOS_DESIGNER_PLUGIN));
                return result;
            } else if (exceptControls.contains(type)) {
                fillErrorMsg(result, ResManager.loadKDString("添加的字段不能做为列表的列字段。", "ListCreateUIElemntListener_2", BOS_DESIGNER_PLUGIN));
                return result;
            } else if (Arrays.asList(nameSegControls).contains(type)) {
                //名称分段字段不能作为列表的列字段
                fillErrorMsg(result, ResManager.loadKDString("添加的字段不能做为列表的列字段。", "ListCreateUIElemntListener_2", BOS_DESIGNER_PLUGIN));
                return result;
            } else if (parentContainer instanceof MergeListColumnAp) {
                if ("ListColumnGroupAp".equals(type)) {
                    fillErrorMsg(result, ResManager.loadKDString("列表字段分组不支持合并列表字段。", "ListCreateUIElemntListener_3", BOS_DESIGNER_PLUGIN));
                    return result;
                }
                if ("DynamicTextListColumnAp".equals(type)) {
                    fillErrorMsg(result, ResManager.loadKDString("合并列表字段不支持动态文本列表字段。", "ListCreateUIElemntListener_4", BOS_DESIGNER_PLUGIN));
                    return result;
                }
            } else if (parentContainer instanceof ListColumnGroupAp) {
                if (MERGE_LIST_COLUMN_AP.equals(type)) {
                    fillErrorMsg(result, ResManager.loadKDString("列表字段分组不支持合并列表字段。", "ListCreateUIElemntListener_5", BOS_DESIGNER_PLUGIN));
                    return result;
                }
                // Compares the element's SeqType with the name of SeqColumnType.EntitySeq, so only
                // entity sequence columns are refused inside a column group.
                if (SeqColumnType.EntitySeq.name()
                        .equals(entityNodeItem.get(SEQTYPE))) {
                    fillErrorMsg(result, ResManager.loadKDString("列表字段分组不支持序号字段。", "ListCreateUIElemntListener_6", BOS_DESIGNER_PLUGIN));
                    return result;
                }
            }
            //允许在单据列表和合并列表下走这段逻辑
            newItem.put(TYPE, type);
        }else if(parentContainer instanceof CardRowPanelAp || parentContainer instanceof CardFlexPanelAp){
            // Card panels refuse each listed list-only or mobile element type one by one; any
            // other type passes.
            if("ListColumnGroupAp".equals(type)){
                fillErrorMsg(result, ResManager.loadKDString("不支持列表字段分组。", "ListCreateUIElemntListener_7", BOS_DESIGNER_PLUGIN));
                return result;
            }else if("DynamicTextListColumnAp".equals(type)){
                fillErrorMsg(result, ResManager.loadKDString("不支持动态文本列表字段。", "ListCreateUIElemntListener_8", BOS_DESIGNER_PLUGIN));
                return result;
            }else if(MERGE_LIST_COLUMN_AP.equals(type)){
                fillErrorMsg(result, ResManager.loadKDString("不支持合并列表字段。", "ListCreateUIElemntListener_9", BOS_DESIGNER_PLUGIN));
                return result;
            }else if("ListOperationColumnAp".equals(type)){
                fillErrorMsg(result, ResManager.loadKDString("不支持操作列。", "ListCreateUIElemntListener_10", BOS_DESIGNER_PLUGIN));
                return result;
            }else if("MobFilterPanelAp".equals(type)){
                fillErrorMsg(result, ResManager.loadKDString("不支持移动过滤项。", "ListCreateUIElemntListener_21", BOS_DESIGNER_PLUGIN));
                return result;
            }else if("MobSortPanelAp".equals(type)){
                fillErrorMsg(result, ResManager.loadKDString("不允许移动排序项。", "ListCreateUIElemntListener_20", BOS_DESIGNER_PLUGIN));
                return result;
            }else if("MobAdvFilterPanelAp".equals(type)){
                fillErrorMsg(result, ResManager.loadKDString("不支持高级筛选面板。", "ListCreateUIElemntListener_24", BOS_DESIGNER_PLUGIN));
                return result;
            }else if("MBarItemAp".equals(type)){
                fillErrorMsg(result, ResManager.loadKDString("容器与字段不匹配。", "ListCreateUIElemntListener_18", BOS_DESIGNER_PLUGIN));
                return result;
            }else if("ApproverListColumnAp".equals(type)){
                fillErrorMsg(result, ResManager.loadKDString("不支持当前审批人字段。", "ListCreateUIElemntListener_26", BOS_DESIGNER_PLUGIN));
                return result;
            }else if("VoucherNoListColumnAp".equals(type)){
                fillErrorMsg(result, ResManager.loadKDString("不支持凭证号字段。", "ListCreateUIElemntListener_27", BOS_DESIGNER_PLUGIN));
                return result;
            }else if("AdminDivisionListColumnAp".equals(type)){
                fillErrorMsg(result, ResManager.loadKDString("不支持行政区划字段。", "ListCreateUIElemntListener_29", BOS_DESIGNER_PLUGIN));
                return result;
            }
            // Types in exceptControls keep their name, and all other types get a card prefix: for
            // example, a type "TextListColumnAp" becomes "CardTextListColumnAp".
            if(exceptControls.contains(type)){
                newItem.put(TYPE,type);
            }else{
                newItem.put(TYPE,getCardColType((String) type));
            }
        } else if ((parentContainer instanceof FastSearchGridViewAp || parentContainer instanceof MobileSearchAp)
                && entityNodeItem.get("FilterApType") != null) {
            // Quick search accepts only elements whose DataType is "text" and that are not entity
            // reference fields, and rejects encrypted ones; this branch is taken only when
            // FilterApType is present. A present isEntityRefField or Encrypt value must be a
            // Boolean because of the cast.
            if (!"text".equals(entityNodeItem.get(DATA_TYPE)) ||
                    (entityNodeItem.get(IS_ENTITY_REF_FIELD) != null && (Boolean) entityNodeItem.get(
                            IS_ENTITY_REF_FIELD))) {
                fillErrorMsg(result, String.format(
                        ResManager.loadKDString("%s字段不支持快速过滤。", "ListCreateUIElemntListener_11", BOS_DESIGNER_PLUGIN),
                        entityNodeItem.get("Name")));
                return result;
            } else if (entityNodeItem.get(ENCRYPT) != null && (Boolean) entityNodeItem.get(ENCRYPT)) {
                fillErrorMsg(result, String.format(
                        ResManager.loadKDString("%s加密字段不支持快速过滤。", "ListCreateUIElemntListener_12", BOS_DESIGNER_PLUGIN),
                        entityNodeItem.get("Name")));
                return result;
            }
            // The created element takes the filter type supplied by the entity node, not the
            // dragged type.
            newItem.put(TYPE, entityNodeItem.get("FilterApType"));
            //若组件容器是常用过滤容器(FilterGridViewAp)，则判断组件字段是否可以加入常用过滤
        } else if (parentContainer instanceof FilterGridViewAp && entityNodeItem.get(COMMON_FILTER_AP_TYPE) != null) {
            //1、单据体字段（即使分录和子分录）不能加入常用过滤
            if (entityNodeItem.get(ENTRY_ENTITY) != null && (Boolean) entityNodeItem.get(ENTRY_ENTITY)) {
                fillErrorMsg(result, ResManager.loadKDString("单据体字段不允许加入常用过滤。", "ListCreateUIElemntListener_13", BOS_DESIGNER_PLUGIN));
                return result;
            }
            //2、多类别基础资料字段不能加入常用过滤
            if (entityNodeItem.get("compareGroupId") != null && "8".equals(entityNodeItem.get("compareGroupId"))) {
                // Compares compareGroupId with the string "8", so a number stored under that key
                // does not match.
                fillErrorMsg(result, ResManager.loadKDString("多类别基础资料字段不允许加入常用过滤。", "ListCreateUIElemntListener_14", BOS_DESIGNER_PLUGIN));
                return result;
            }
            //3、基础资料，日期，枚举可加入常用过滤，其它的不能加入，因此除枚举字段外，所有字段都需要为基础资料或者是日期、日期时间字段
            if (Boolean.FALSE.equals(entityNodeItem.get("IsBaseData"))
                    && !"date".equals(entityNodeItem.get(DATA_TYPE))
                    && !"datetime".equals(entityNodeItem.get(DATA_TYPE))
                    && !"enum".equals(entityNodeItem.get(DATA_TYPE))) {
                // Boolean.FALSE.equals triggers only on an explicit false, so an element without
                // IsBaseData skips this rejection and goes on to the encryption and time checks.
                fillErrorMsg(result, String.format(
                        ResManager.loadKDString("%s字段不支持常用过滤。", "ListCreateUIElemntListener_15", BOS_DESIGNER_PLUGIN),
                        entityNodeItem.get("Name")));
                return result;
            } else if (entityNodeItem.get(ENCRYPT) != null && (Boolean) entityNodeItem.get(ENCRYPT)) {
                fillErrorMsg(result, String.format(
                        ResManager.loadKDString("%s加密字段不支持常用过滤。", "ListCreateUIElemntListener_16", BOS_DESIGNER_PLUGIN),
                        entityNodeItem.get("Name")));
                return result;
            } else if ("time".equals(entityNodeItem.get(DATA_TYPE)) || (
                    entityNodeItem.get(IS_ENTITY_REF_FIELD) != null && (Boolean) entityNodeItem.get(
                            IS_ENTITY_REF_FIELD))) {
                fillErrorMsg(result, String.format(
                        ResManager.loadKDString("%s字段不支持常用过滤。", "ListCreateUIElemntListener_15", BOS_DESIGNER_PLUGIN),
                        entityNodeItem.get("Name")));
                return result;
            } else if ("checkbox".equals(entityNodeItem.get("ClientType"))) {
                //复选框字段需要放到复选框分组下面。
                newItem.put(TYPE, "CommonCheckBoxGroupFilterColumnAp");
                // For checkbox fields newItem becomes the checkbox group control, and the real
                // filter column type travels in subNewItem for the caller to place inside it.
                subNewItem = new HashMap<>(1);
                subNewItem.put(TYPE, entityNodeItem.get(COMMON_FILTER_AP_TYPE));
            } else {
                newItem.put(TYPE, entityNodeItem.get(COMMON_FILTER_AP_TYPE));
            }
        } else if (parentContainer instanceof CommonCheckBoxGroupFilterColumnAp && "checkbox".equals(
                entityNodeItem.get("ClientType")) && entityNodeItem.get(COMMON_FILTER_AP_TYPE) != null) {
            // A checkbox field dropped straight into an existing checkbox group skips the data
            // type checks above and is refused only when it belongs to an entry.
            if (entityNodeItem.get(ENTRY_ENTITY) != null && (Boolean) entityNodeItem.get(ENTRY_ENTITY)) {
                fillErrorMsg(result, ResManager.loadKDString("单据体字段不允许加入常用过滤。", "ListCreateUIElemntListener_13", BOS_DESIGNER_PLUGIN));
                return result;
            }
            newItem.put(TYPE, entityNodeItem.get(COMMON_FILTER_AP_TYPE));
        } else if (parentContainer instanceof SchemeFilterViewAp && entityNodeItem.get(SCHEME_FILTER_AP_TYPE) != null) {
            //提示需要过滤的字段
            if ("time".equals(entityNodeItem.get(DATA_TYPE)) ||
                    (entityNodeItem.get(IS_ENTITY_REF_FIELD) != null && (Boolean) entityNodeItem.get(
                            IS_ENTITY_REF_FIELD))) {
                // Scheme filters refuse time fields and entity reference fields; encryption is
                // refused here only for date and datetime fields, unlike quick and common filters,
                // which refuse every encrypted field.
                fillErrorMsg(result, String.format(ResManager.loadKDString("%s字段不支持方案过滤。", "ListCreateUIElemntListener_23", BOS_DESIGNER_PLUGIN),
                        entityNodeItem.get("Name")));
                return result;
            } else if (entityNodeItem.get(ENCRYPT) != null && (Boolean) entityNodeItem.get(ENCRYPT) && (
                    "date".equals(entityNodeItem.get(DATA_TYPE)) || "datetime".equals(
                            entityNodeItem.get(DATA_TYPE)))) {
                fillErrorMsg(result, String.format(ResManager.loadKDString("%s加密字段不支持方案过滤。", "ListCreateUIElemntListener_17", BOS_DESIGNER_PLUGIN),
                        entityNodeItem.get("Name")));
                return result;
            } else if ("admindivision".equals(entityNodeItem.get("ClientType")) || "colorpicker".equals(
                    entityNodeItem.get("ClientType"))) {
                fillErrorMsg(result, String.format(ResManager.loadKDString("%s字段不支持方案过滤。", "ListCreateUIElemntListener_23", BOS_DESIGNER_PLUGIN),
                        entityNodeItem.get("Name")));
                return result;
            }

            newItem.put(TYPE, entityNodeItem.get(SCHEME_FILTER_AP_TYPE));
        } else if (parentContainer instanceof MobFilterPanelAp || parentContainer instanceof MobAdvFilterPanelAp) {
            // Mobile filter panels need a MobCommonFilterApType on the element, which then becomes
            // the created type.
            if (entityNodeItem.get("MobCommonFilterApType") == null) {
                fillErrorMsg(result,
                        String.format(ResManager.loadKDString("%s不支持过滤。", "ListCreateUIElemntListener_19", BOS_DESIGNER_PLUGIN),
                                entityNodeItem.get("Name")));
                return result;
            } else if (entityNodeItem.get(ENCRYPT) != null && (Boolean) entityNodeItem.get(ENCRYPT) && (
                    "date".equals(entityNodeItem.get(DATA_TYPE)) || "datetime".equals(
                            entityNodeItem.get(DATA_TYPE)))) {
                fillErrorMsg(result,
                        String.format(ResManager.loadKDString("%s加密字段不支持过滤。", "ListCreateUIElemntListener_25", BOS_DESIGNER_PLUGIN),
                                entityNodeItem.get("Name")));
                return result;
            } else {
                newItem.put(TYPE, entityNodeItem.get("MobCommonFilterApType"));
            }
        } else if (parentContainer instanceof MobSortPanelAp) {
            // Sorting is refused for sequence fields whose SeqType is anything but "NotSeq", for
            // elements with no or null DataType, for MulBaseData base data, and for item class or
            // item class type fields; every other element becomes a MobSortColumnAp.
            if ((entityNodeItem.containsKey(SEQTYPE) && !"NotSeq".equals(
                    entityNodeItem.get(SEQTYPE))) || (!entityNodeItem.containsKey(DATA_TYPE)
                    || (entityNodeItem.containsKey(DATA_TYPE) && entityNodeItem.get(DATA_TYPE) == null))
                    || (entityNodeItem.containsKey(BASEDATETYPE) && "MulBaseData".equals(
                    entityNodeItem.get(BASEDATETYPE))) || ItemClassField.class.getSimpleName()
                    .equals(entityNodeItem.get(FIELDTYPE)) || ItemClassTypeField.class.getSimpleName()
                    .equals(entityNodeItem.get(FIELDTYPE))) {
                fillErrorMsg(result,
                        String.format(ResManager.loadKDString("%s不支持排序。", "ListCreateUIElemntListener_22", BOS_DESIGNER_PLUGIN),
                                entityNodeItem.get("Name")));
                return result;
            }
            newItem.put(TYPE, "MobSortColumnAp");
        } else if (parentContainer instanceof MobFilterSortAp && ("MobFilterPanelAp".equals(
                type) || "MobSortPanelAp".equals(type) || "MobAdvFilterPanelAp".equals(type))) {
            // The mobile filter-sort container accepts only the filter, sort and advanced filter
            // panels, with their own type.
            newItem.put(TYPE, type);
        } else if (parentContainer instanceof MToolbarAp && "MBarItemAp".equals(type)) {
            // Toolbar items go only into MToolbarAp, flagged as multiple-toolbar items and
            // inserted with the forward mode.
            newItem.put(TYPE, type);
            newItem.put("isMultipleToolbarItem", true);
            newItem.put("insertedmode", "forward");
        } else {
            // Any container and element pair not matched above is refused with the generic
            // mismatch message.
            fillErrorMsg(result, ResManager.loadKDString("容器与字段不匹配。", "ListCreateUIElemntListener_18", BOS_DESIGNER_PLUGIN));
            return result;
        }
        // Every accepted path reaches this point with newItem carrying a type; subNewItem is null
        // unless the checkbox branch set it.
        result.put(SUCCESS, true);
        result.put("newItem", newItem);
        result.put("subNewItem", subNewItem);
        return result;
    }

    /**
     * 描述：根据字段类型获取字段是否支持【排序】或【过滤】
     */
    public static Map<String, Object> isSupportListColumnOrderAndFilter(DomainModelType domainModelType,
                                                                        String listColumnType) {
        // Missing model, blank type or unknown element type all give both flags false. Otherwise
        // the ColumnOrderAndFilter property's combo editor items decide: ids {"0","1"} give order
        // and filter, and ids {"3"} give filter only.
        Map<String, Object> result = new HashMap<>(2);
        if (domainModelType == null || StringUtils.isBlank(listColumnType)
                || domainModelType.getElementType(listColumnType) == null) {
            result.put(SUPPORT_ORDER, false);
            result.put(SUPPORT_FILTER, false);
            return result;
        }
        Property columnOrderAndFilterProperty = null;
        ElementType elementType = domainModelType.getElementType(listColumnType);
        // Only the first property with this name counts; without one both flags stay false.
        for (Property property : elementType.getProperties()) {
            if ("ColumnOrderAndFilter".equals(property.getPropertyName())) {
                columnOrderAndFilterProperty = property;
                break;
            }
        }
        boolean supportOrder = false;
        boolean supportFilter = false;
        // The editor must be a combo with an items list; any other editor shape leaves both flags
        // false.
        if (columnOrderAndFilterProperty != null && columnOrderAndFilterProperty.getEditor() != null
                && columnOrderAndFilterProperty.getEditor().get("items") != null
                && "combo".equals(columnOrderAndFilterProperty.getEditor().get("type"))) {
            try {
                // The items are cast without checking, so an item list of another shape throws
                // here and lands in the catch, which logs it and leaves both flags false.
                List<Map<String, Object>> editorItems = (List<Map<String, Object>>) columnOrderAndFilterProperty.getEditor()
                        .get("items");
                Set<String> ids = new HashSet<>(editorItems.size());
                for (Map<String, Object> editorItem : editorItems) {
                    String id = (String) editorItem.get("id");
                    ids.add(id);
                }
                // "0" counts for both flags, while "2" and "3" each enable only one of them.
                supportOrder = ids.contains(ORDER_FILTER) || ids.contains(ORDER);
                supportFilter = ids.contains(ORDER_FILTER) || ids.contains(FILTER);
            } catch (Exception e) {
                log.error("analysis domainModel ColumnOrderAndFilter error", e);
            }
        }

        result.put(SUPPORT_ORDER, supportOrder);
        result.put(SUPPORT_FILTER, supportFilter);
        return result;
    }

    /**
     * Marks the shared result map as failed and stores the message; callers return it at once, so
     * a failed result never carries newItem.
     */
    private static void fillErrorMsg(Map<String, Object> reuslt, String errorMsg) {
        reuslt.put(SUCCESS, false);
        reuslt.put("msg", errorMsg);
    }

    /**
     * Builds the card variant of a column type by prefixing "Card"; the name is not checked
     * against known types.
     */
    private static String getCardColType(String colType) {
        return "Card" + colType;
    }

}
