// Stand-in of the platform's entity type helpers: the filter columns of an entity type are its header fields, each
// with the compare types it offers ("=", "!=", ">", "<", "like", "in"; with field-compare types, "field=" and
// "field!=" compare with another field).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.CompareTypeDto;

public class EntityTypeUtil {
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (DynamicProperty p : parameter.getEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                continue;
            }
            List<CompareTypeDto> types = new ArrayList<>();
            for (String op : new String[] {"=", "!=", ">", "<", "like", "in"}) {
                types.add(new CompareTypeDto(op, op, false));
            }
            if (parameter.isNeedFieldCompareType()) {
                types.add(new CompareTypeDto("field=", "=", true));
                types.add(new CompareTypeDto("field!=", "!=", true));
            }
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", p.getName());
            column.put("caption", p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString());
            column.put("compareTypes", types);
            columns.add(column);
        }
        return columns;
    }
}
