/*
 * Lists form variable names as one comma-separated alias. It returns null for a non-list or empty
 * value, and "" when every entry's Name is blank.
 */
package kd.bos.designer.property.alias;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 表单变量的别名包含变量名称，多个变量用逗号分隔
 *
 */
public class FormVariableConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        if (value instanceof List && !((List<Map<String, Object>>) value).isEmpty()) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) value;
            StringBuilder alias = new StringBuilder();
            for (Map<String, Object> map : list) {
                String localName = (String) map.get("Name");
                // Blank names are skipped, so they add no empty slots between commas.
                if (StringUtils.isNotBlank(localName)) {
                    alias.append(localName).append(",");
                }
            }
            if(StringUtils.isNotBlank(alias)){
                // Removes the comma after the last name, for example "a,b," becomes "a,b".
                alias.deleteCharAt(alias.length() - 1);
            }
            return alias.toString();
        }
        return null;
    }
}
