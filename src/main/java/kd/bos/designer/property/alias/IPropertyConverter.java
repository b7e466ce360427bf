/*
 * Declares the contract of a property alias converter: context and item id, and the model type,
 * are set before convert, because implementations read them there. convert returns the display
 * text (alias) of a stored property value.
 */
package kd.bos.designer.property.alias;

public interface IPropertyConverter {

    /**
     * 上下文信息传递
     *
     * @param context 上下文 object
     * @param itemId 当前项目
     */
    public void setContext(Object context, String itemId);

    /**
     * 模型类型
     * @param modelType 模型类型
     */
    public void setModelType(String modelType);

    /**
     * 属性值转换为别名
     *
     * @param value 属性值
     * @return 别名
     */
    public Object convert(Object value);
}
