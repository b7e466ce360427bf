/*
 * Maps a property name to its update-check class and creates a new instance on every call through
 * TypesContainer. An unregistered name yields null, so callers must handle the case where no check
 * applies.
 */
package kd.bos.designer.property.updValue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * 属性更新处理类
 *
 */
public class PropertyUpdValueFactory {

    private static Map<String,Class<?>> types = new HashMap<>();
    
    static {
        types.put("TableName", TableNameUpdateValue.class);
        types.put("OpenEmbedForm", EmbedFormUpdateValue.class);
        //基础资料类型
        types.put("BaseEntityId",BaseEntityIdUpdateValue.class);
    }

    public static IPropertyUpdValue create(String propertName) {
        Class<?> clasz = types.get(propertName);
        if (clasz == null) {
            return null;
        }
        return (IPropertyUpdValue)TypesContainer.createInstance(clasz);
    }
}
