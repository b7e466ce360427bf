/*
 * Shared base for property-update checks: it keeps the model type, the context with the edited
 * item id, the source object and an item id list, and leaves updatePropsValue to subclasses.
 */
package kd.bos.designer.property.updValue;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPropertyUpdValue implements IPropertyUpdValue{

    protected Object source;
    protected String modelType;
    protected Object context;
    protected String itemId;

    /**
     * addItemIdList appends to this list, so repeated calls accumulate; a null argument is
     * ignored.
     */
    protected List<String> itemIdList = new ArrayList<String>(1);

    @Override
    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    @Override
    public void setContext(Object context, String itemId) {
        this.context = context;
        this.itemId = itemId;
    }

    @Override
    public void setSource(Object source) {
        this.source = source;
    }

    @Override
    public void addItemIdList(List<String> itemIds) {
        if (itemIds != null) {
            this.itemIdList.addAll(itemIds);
        }
    }
}
