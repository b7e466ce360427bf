/*
 * Edits a RegexValidation: the user checks text fields in a tree, picks a validate type, can enter
 * a regular expression, and sets an ignore-blank flag and a message. Tree checks and selected-list
 * removals go through a fresh SelectedFieldsHelper built over the in-memory tree or the cached
 * one. afterBindData restores the stored field selection and hands the "fregex" key to
 * DecodeHandlerFactory. beforeFieldPostBack then decodes the posted regex with the handler for
 * the form's configured encoding. checkValidation must pass before returnValidation copies the
 * selection and model values into the validation object.
 */
package kd.bos.designer.property.validrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.designer.property.formruleactiontypes.FieldTreeSearchUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.validation.AbstractValidationParamPlugin;
import kd.bos.metadata.entity.validation.RegexValidation;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * @see RegexValidation
 */
public class RegexValidateOptPlugin extends AbstractValidationParamPlugin<RegexValidation> implements TreeNodeCheckListener,
        F7SelectedListRemoveListener, SearchEnterListener {

    private static final String KEY_TREENODE = "ffieldtree";
    static final String KEY_SELECTFIELDS = "selectedfields";
    private static final String KEY_REGEX = "FRegex";
    private static final String KEY_VALIDATETYPE = "validatetype";
    private static final String KEY_IGNOREBLANK = "ignoreblank";
    private static final String KEY_MESSAGE = "message";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String SEARCH_AP = "searchap";
    /**
     * Set in afterCreateNewData during the request that builds the tree; null in later requests,
     * where the page cache is used.
     */
    private TreeNode root = null;

    private SelectedFieldsHelper getSelectedHelper() {
        TreeView treeView = (TreeView) this.getControl(KEY_TREENODE);
        F7SelectedList selectedList = (F7SelectedList) this.getControl(KEY_SELECTFIELDS);
        // Top-level parent ids are not filled in here, so the helper sees the tree as it was built
        // or cached.
        TreeNode node = this.root != null ? this.root : this.loadCacheTreeNode();
        return new SelectedFieldsHelper(getView(), treeView, selectedList, node);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        F7SelectedList selectedList = (F7SelectedList) this.getControl(KEY_SELECTFIELDS);
        selectedList.addF7SelectedListRemoveListener(this);
        selectedList.addF7SelectedListRemoveAllListener(this);

        TreeView treeView = (TreeView) this.getControl(KEY_TREENODE);
        treeView.addTreeNodeCheckListener(this);

        Search searchEdit = (Search) this.getControl(SEARCH_AP);
        searchEdit.addEnterListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView tree = (TreeView) this.getControl(KEY_TREENODE);
        this.root = this.buildFieldTree();
        tree.addNode(this.root);
    }

    @Override
    public void afterBindData(EventObject e) {
        List<String> fieldIds = new ArrayList<>();
        RegexValidation validation = this.loadParameter();
        if (validation.getFields() != null && !validation.getFields().isEmpty()) {
            validation.getFields().forEach(id -> fieldIds.add(id.getId()));
        }
        this.getSelectedHelper().initSelectedFields(fieldIds);
        IClientViewProxy clientViewProxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
		// The "fregex" key and the client view proxy are passed to DecodeHandlerFactory; posted
		// values are then handled by beforeFieldPostBack.
		DecodeHandlerFactory.sendValidatorEncodingElements("fregex", clientViewProxy);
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
    protected TreeNode buildFieldTree() {
        List<Map<String, Object>> items = this.getDesignItems();
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        // Only text fields are offered, and basedata reference properties are left out of the
        // tree.
        option.addMatchedClassTypes(TextField.class);
        option.setIncludeBDRefProp(false);
        TreeNode root = FormTreeBuilder.buildEntityFieldsTree(items, option);
        root.setIsOpened(true);
        this.cacheTreeNode(root);
        return root;
    }

    @Override
    public boolean checkValidation(StringBuilder msgBuilder) {
        boolean error = false;
        List<FieldId> fieldIds = new ArrayList<>(10);
        Set<String> entityIds = new HashSet<>(16);
        // Fields are mapped to entities through the cached tree, on the basis that a field node's
        // parent id is the entity that holds it.
        TreeNode root = this.loadCacheTreeNode();

        for (String id : this.getSelectedHelper().getSelectedFields()) {
            fieldIds.add(new FieldId(id));
            // Ids with no node in the tree still count as selected fields but add no entity id.
            TreeNode node = root.getTreeNode(id, 5);
            if (node != null) {
                entityIds.add(node.getParentid());
            }
        }

        // For example, one header field plus one entry field give two distinct parent ids, so the
        // user is told to split the setup into one validator per entity.
        if (entityIds.size() > 1) {
            msgBuilder.append(ResManager.loadKDString("请拆分配置多个校验器，每个校验器一次只能检查单个实体上的字段。",
                    "RegexValidateOptPlugin_0", BOS_DESIGNER_PLUGIN));
            error = true;
        } else if (fieldIds.isEmpty()) {
            msgBuilder.append(ResManager.loadKDString("字段不能为空", "RegexValidateOptPlugin_1", BOS_DESIGNER_PLUGIN));
            error = true;
        }
        String type = (String) this.getModel().getValue(KEY_VALIDATETYPE);

        // This check runs whatever the field checks found, so one call can append several
        // messages; the type match ignores case.
        if ("cust".equalsIgnoreCase(type) && StringUtils.isBlank((String) this.getModel().getValue(KEY_REGEX))) {
            msgBuilder.append(ResManager.loadKDString("请填写正则表达式。", "RegexValidateOptPlugin_2", BOS_DESIGNER_PLUGIN));
            error = true;
        }
        // Any appended message means failure.
        return !error;
    }

    @Override
    protected void returnValidation(RegexValidation v) {
        List<FieldId> fieldIds = new ArrayList<>(10);
        for (String id : this.getSelectedHelper().getSelectedFields()) {
            fieldIds.add(new FieldId(id));
        }
        v.setFields(fieldIds);
        // The regex value is passed to setRegex as the model returns it, with no cast.
        v.setRegex(this.getModel().getValue(KEY_REGEX));
        v.setValidateType((String) this.getModel().getValue(KEY_VALIDATETYPE));
        v.setIgnoreBlank((Boolean) this.getModel().getValue(KEY_IGNOREBLANK));
        // The message is written only when the form model has a message property.
        if (this.getModel().getProperty(KEY_MESSAGE) != null) {
            String message = (String) this.getModel().getValue(KEY_MESSAGE);
            if (v.getMessage() == null) {
                v.setMessage(new LocaleString());
            }
            // Only the item for the current language is replaced; items for other languages
            // already in the LocaleString are kept.
            v.getMessage().setItem(Lang.get().toString(), message);
        }
    }

    @Override
    protected void showValidation(RegexValidation v) {
        this.getModel().setValue(KEY_REGEX, v.getRegex());
        this.getModel().setValue(KEY_VALIDATETYPE,
                StringUtils.isBlank(v.getValidateType()) ? "cust" : v.getValidateType());
        this.getModel().setValue(KEY_IGNOREBLANK,v.isIgnoreBlank());
        if (this.getModel().getProperty(KEY_MESSAGE) != null) {
            // A null message clears the field; otherwise the LocaleString's toString result is
            // shown.
            this.getModel().setValue(KEY_MESSAGE, v.getMessage() == null ? null : v.getMessage().toString());
        }
    }

	@Override
	public void beforeFieldPostBack(final BeforeFieldPostBackEvent e) {
		String type = getView().getFormShowParameter().getFormConfig().getKdEncoding();
		// Only the regex is encoded by the client, so only its value is decoded; the value replaced
		// on the event is what the base class then receives.
		if ("fregex".equalsIgnoreCase(e.getKey())) {
			e.setValue(DecodeHandlerFactory.getDecodeHandler(type).decode(e.getValue().toString()));
		}
		super.beforeFieldPostBack(e);
	}

    @Override
    protected RegexValidation getNewValidation() {
        return new RegexValidation();
    }

    @Override
    protected IDataEntityType getValidateElementType() {
        return DataEntityType.getDataEntityType(RegexValidation.class);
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
