/*
 * Shows an embedded form's target page as "name(number)". The alias is read from the bos_formmeta
 * record whose id equals the value's RefFormId.
 */
package kd.bos.designer.property.alias;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 嵌入表单中显示页面标识的别名为本地化资源名称（界面名称）
 *
 */
public class EmbedFormShowParamConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Stays null when the value is not a map, RefFormId is blank, or no form record matches.
        String desc = null;
        if (value instanceof Map){
            Map<String, Object> map = (Map)value;
            String refFormId = (String) map.get("RefFormId");
            if (StringUtils.isNotBlank(refFormId)) {
                // Try-with-resources closes the DataSet even when no row is read. Only the first
                // matching row is used.
                try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_formmeta", "number, name",
                        new QFilter[]{new QFilter("id", "=", refFormId)}, null)){
                    if (dataSet.hasNext()){
                        Row row = dataSet.next();
                        desc = String.format("%s(%s)", row.get("name"), row.get("number"));
                    }
                }
            }
        }
        return desc;
    }
}
