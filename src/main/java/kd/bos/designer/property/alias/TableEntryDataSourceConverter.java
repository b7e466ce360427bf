/*
 * Shows a table entry data source id as "Name(Key)" by finding the context entry with a matching
 * Id. A null value gives an empty string, an entry without a Key lets the search continue, and no
 * match returns the id itself.
 */
package kd.bos.designer.property.alias;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * <h1>表格实体-数据源属性值转换器
 *
 */
public class TableEntryDataSourceConverter extends AbstractPropertyConverter {
    @Override
    public Object convert(Object value) {
        if (value == null)
            return "";
        if (context instanceof List) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) context;
            for (int i = 0; i < items.size(); i++) {
                Map<String, Object> item = items.get(i);
                if (value.equals(item.get("Id"))) {
                    Object entityName = item.get("Name");
                    Object entitykey = item.get("Key");
                    // Example: an entry {Id: "x", Name: "Orders", Key: "t_order"} turns "x" into
                    // "Orders(t_order)"; without a Name only "t_order" is returned.
                    if (entitykey != null) {
                        if (entityName != null) {
                            return String.format("%1$s(%2$s)", entityName, entitykey);
                        } else {
                            return entitykey;
                        }
                    }
                }
            }
        }
        return value;
    }
}
