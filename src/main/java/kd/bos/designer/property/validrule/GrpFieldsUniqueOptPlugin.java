/*
 * Edits the group-fields-unique validation: the user picks fields from a tree and sets several
 * flags, and the result is written back into a GrpfieldsuniqueValidation. buildFieldTree builds a
 * field tree from the designer's entity metadata and caches it. A fresh SelectedFieldsHelper,
 * built from that tree, keeps the tree checks and the selected-fields list in step. afterBindData
 * fills the list from the stored validation, and checkValidation then returnValidation read the
 * selection back. showValidation and returnValidation map the flag and prompt values between the
 * validation object and the form model.
 */
package kd.bos.designer.property.validrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.property.formruleactiontypes.FieldTreeSearchUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.entity.validation.AbstractValidationParamPlugin;
import kd.bos.metadata.entity.validation.GrpfieldsuniqueValidation;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.mservice.svc.attach.IAttachmentMetaProxy;
import kd.bos.mservice.svc.picture.IPictureMetaProxy;
import kd.bos.service.ServiceFactory;

public class GrpFieldsUniqueOptPlugin extends AbstractValidationParamPlugin<GrpfieldsuniqueValidation>
        implements TreeNodeCheckListener, F7SelectedListRemoveListener, SearchEnterListener {

    static final String KEY_TREENODE = "ffieldtree";
    static final String KEY_SELECTFIELDS = "selectedfields";
    private static final String SEARCH_AP = "searchap";
    /**
     * Set only by buildFieldTree during the request that builds the tree; later requests see null
     * here and read the tree back from the page cache.
     */
    private TreeNode root = null;

    private SelectedFieldsHelper getSelectedHelper() {
        TreeView treeView = (TreeView) this.getControl(KEY_TREENODE);
        F7SelectedList selectedList = (F7SelectedList) this.getControl(KEY_SELECTFIELDS);
        // Prefers the tree built in this request, which avoids deserializing the cached copy.
        TreeNode node = this.root != null ? this.root : this.loadCacheTreeNode();
        List<TreeNode> children = node.getChildren();
        if (children != null && !children.isEmpty()) {
            // 为顶层子节点补上父节点id
            for (TreeNode n : children) {
                // Top-level children get the root's id as their parent id, so the helper can walk
                // from any node up to the root; nodes deeper down are left as they are.
                n.setParentid(node.getId());
            }
        }
        return new SelectedFieldsHelper(getView(), treeView, selectedList, node);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        F7SelectedList selectedList = (F7SelectedList) this.getView().getControl(KEY_SELECTFIELDS);
        selectedList.addF7SelectedListRemoveListener(this);
        // Single removals and remove-all on the selected list both come back to this plugin.
        selectedList.addF7SelectedListRemoveAllListener(this);

        TreeView treeView = (TreeView) this.getControl(KEY_TREENODE);
        treeView.addTreeNodeCheckListener(this);

        Search searchEdit = (Search) this.getControl(SEARCH_AP);
        searchEdit.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView tree = (TreeView) this.getControl(KEY_TREENODE);
        // buildFieldTree also stores the tree in the root field and in the page cache, so later
        // helper calls can find it.
        TreeNode root = this.buildFieldTree();
        tree.addNode(root);
    }

    @Override
    public void afterBindData(EventObject e) {
        List<String> fieldIds = new ArrayList<>();
        // Ids are taken from the stored validation in its own order; a null or empty field list
        // still calls initSelectedFields, with an empty list.
        GrpfieldsuniqueValidation validation = this.loadParameter();
        if (validation.getFields() != null && !validation.getFields().isEmpty()) {
            validation.getFields().forEach(id -> fieldIds.add(id.getId()));
        }
        this.getSelectedHelper().initSelectedFields(fieldIds);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        this.getSelectedHelper().onTreeNodeCheck(e.getChecked());
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent e) {
        this.getSelectedHelper().onSelectedListRemoveClick(e);
    }

    @Override
    public boolean checkValidation(StringBuilder msgBuilder) {
        List<FieldId> fieldIds = new ArrayList<>(10);
        for (String id : this.getSelectedHelper().getSelectedFields()) {
            fieldIds.add(new FieldId(id));
        }
        // The check passes as soon as one field is selected; if none is, the localized "fields
        // cannot be empty" text is appended and false is returned.
        if (!fieldIds.isEmpty()) {
            return true;
        }
        msgBuilder.append(ResManager.loadKDString("字段不能为空", "GrpFieldsUniqueOptPlugin_0", "bos-designer-plugin"));
        return false;
    }

    @Override
    protected void returnValidation(GrpfieldsuniqueValidation v) {
        List<FieldId> fieldIds = new ArrayList<>(10);
        SelectedFieldsHelper helper = this.getSelectedHelper();
        // FieldIds follow the helper's selection order, so for example a selection of a then b is
        // stored as [a, b].
        for (String id : helper.getSelectedFields()) {
            fieldIds.add(new FieldId(id));
        }
        v.setFields(fieldIds);
        IDataModel dataModel = this.getModel();
        // The flags and prompt come straight from the form model; the prompt text is wrapped in a
        // new LocaleString.
        v.setIsCheckEmptyValue((Boolean) dataModel.getValue("ischeckemptyvalue"));
        v.setIsCheckAllEntity((Boolean) dataModel.getValue("ischeckallentity"));
        v.setIsCheckMultilang((Boolean) dataModel.getValue("ischeckmultilang"));
        v.setCustomPromp(new LocaleString((String) dataModel.getValue("custompromp")));
        v.setCheckadata((Boolean) dataModel.getValue("checkadata"));
    }

    @Override
    protected void showValidation(GrpfieldsuniqueValidation v) {
        // The selected fields are not set here; afterBindData restores them through the helper.
        IDataModel dataModel = this.getView().getModel();
        dataModel.setValue("ischeckallentity", v.getIsCheckAllEntity());
        dataModel.setValue("ischeckemptyvalue", v.getIsCheckEmptyValue());
        dataModel.setValue("ischeckmultilang", v.getIsCheckMultilang());
        dataModel.setValue("custompromp", v.getCustomPromp() == null ? null : v.getCustomPromp().toString());
        dataModel.setValue("checkadata", v.isCheckadata());
    }

    @Override
    protected GrpfieldsuniqueValidation getNewValidation() {
        return new GrpfieldsuniqueValidation();
    }

    @Override
    protected IDataEntityType getValidateElementType() {
        return DataEntityType.getDataEntityType(GrpfieldsuniqueValidation.class);
    }

    @Override
    protected TreeNode buildFieldTree() {

        // The attachment service is looked up by name and the picture service by interface class;
        // both give the field classes to leave out of the tree.
        IAttachmentMetaProxy attachmentService = (IAttachmentMetaProxy) ServiceFactory
                .getService("IAttachmentMetaProxy");
        IPictureMetaProxy pictureService = (IPictureMetaProxy) ServiceFactory.getService(IPictureMetaProxy.class);
        PropertyEditHelper helper = new PropertyEditHelper();

        List<Map<String, Object>> entityMetadata = helper.getEntityMeta(this.getView());
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        // Multi-value basedata, date and time ranges, flex, multi-select combo, picture,
        // attachment and basedata property fields are all excluded from the tree.
        option.addInvalidClassTypes(MulBasedataField.class);
        option.addInvalidClassTypes(DateRangeField.class);
        option.addInvalidClassTypes(TimeRangeField.class);
        option.addInvalidClassTypes(FlexField.class);
        option.addInvalidClassTypes(MulComboField.class);
        option.addInvalidClassTypes(pictureService.getPictureFieldClass());
        option.addInvalidClassTypes(attachmentService.getAttachmentFieldClass());
        option.addInvalidClassTypes(BasedataPropField.class);
        this.root = FormTreeBuilder.buildEntityFieldsTree(entityMetadata, option);
        this.root.setIsOpened(true);
        // The cached copy lets later requests rebuild the helper without building the tree from
        // metadata again.
        this.cacheTreeNode(root);
        return this.root;
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // Each search deserializes a fresh tree from the page cache entry "fieldtree" and passes
        // it to FieldTreeSearchUtil along with the view.
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("fieldtree"), TreeNode.class);

        FieldTreeSearchUtil.doSearch(searchText, rootNode, getView());
    }

}
