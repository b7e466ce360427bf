/*
 * Shared base for property alias converters: it keeps the model type and the context with the
 * edited item id, and leaves convert to subclasses.
 */
package kd.bos.designer.property.alias;

public abstract class AbstractPropertyConverter implements IPropertyConverter {

    protected String modelType;
    protected Object context;
    protected String itemId;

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
    public abstract Object convert(Object value);
}
