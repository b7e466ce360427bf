/*
 * Declares the contract of a per-property value check: context and item id must be set before
 * updatePropsValue, because implementations read them there. updatePropsValue returns the value to
 * apply, and setSource does nothing unless an implementation overrides it.
 */
package kd.bos.designer.property.updValue;

import java.util.List;

import kd.bos.form.IFormView;

public interface IPropertyUpdValue {

    /**
     * 属性更新前的检查
     * 
     * @param value 传入的属性值
     * @param formView 当前视图
     * @return 属性更新后的值
     */
    public Object updatePropsValue(Object value, IFormView formView);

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
     * 设置 source
     * @param source 来源对象
     */
    default void setSource(Object source) {
        
    }

    /**
     * 添加需要检测类型的项目Id
     * 
     * @param itemIdType 项目id
     */
    public void addItemIdList(List<String> itemIdType);
}
