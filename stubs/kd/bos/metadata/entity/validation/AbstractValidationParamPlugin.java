// Stand-in of the platform's base of validator parameter pages: loads the validation from the "Parameter" param, shows it, and returns it on OK.
package kd.bos.metadata.entity.validation;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.BeanMaps;

public abstract class AbstractValidationParamPlugin<T extends Validation> extends AbstractFormPlugin {
    private static final String CACHE_TREE = "fieldtree";

    protected abstract T getNewValidation();

    protected abstract IDataEntityType getValidateElementType();

    protected abstract TreeNode buildFieldTree();

    protected abstract void showValidation(T v);

    protected abstract void returnValidation(T v);

    public boolean checkValidation(StringBuilder msgBuilder) {
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        showValidation(loadParameter());
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equalsIgnoreCase(((Control) evt.getSource()).getKey())) {
            StringBuilder sb = new StringBuilder();
            if (!checkValidation(sb)) {
                getView().showTipNotification(sb.toString());
                return;
            }
            T v = loadParameter();
            returnValidation(v);
            getView().returnDataToParent(v);
            getView().close();
        }
    }

    /** The validation passed in the "Parameter" custom param, or a new one. */
    @SuppressWarnings("unchecked")
    protected T loadParameter() {
        T blank = getNewValidation();
        Object param = getView().getFormShowParameter().getCustomParam("Parameter");
        if (param instanceof String) {
            param = SerializationUtils.fromJsonString((String) param, Map.class);
        }
        if (!(param instanceof Map)) {
            return blank;
        }
        T v = (T) BeanMaps.toBean((Map<String, Object>) param, blank.getClass());
        return v == null ? blank : v;
    }

    /** The entity items of the "MetaContext" custom param. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> getDesignItems() {
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) getView().getFormShowParameter()
            .getCustomParam("MetaContext");
        return context == null || context.isEmpty() ? null : context.get(0);
    }

    protected void cacheTreeNode(TreeNode root) {
        getPageCache().put(CACHE_TREE, SerializationUtils.toJsonString(root));
    }

    protected TreeNode loadCacheTreeNode() {
        String json = getPageCache().get(CACHE_TREE);
        return json == null ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }
}
