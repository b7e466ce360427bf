/*
 * Helpers shared by the alias converters and the list property editors. getBillListColumnAps reads
 * the list-form items of a context, builds their index and returns the controls directly under the
 * bill list's grid view; columns inside merged or grouped headers are reached by the callers.
 */
package kd.bos.designer.property.alias;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class AliasConverterHelper {

    private static final String GRIDVIEW = "gridview";

    private AliasConverterHelper() {
    }

    /**
     * 获取列表表格下的列
     *
     * @param context 列表界面元素
     * @param excludeFieldKeys 排除的字段标识（列的ListFieldId首段），为空时不排除
     * @return 表格视图的直接子控件
     */
    public static List<ControlAp<?>> getBillListColumnAps(List<Map<String, Object>> context, Set<String> excludeFieldKeys) {
        List<ControlAp<?>> billListColumnAp = new ArrayList<>();
        // Without a context the list stays empty.
        if (context != null) {
            FormMetadata listMetadata = FormTreeBuilder.deserialzeFormMetadata(context);
            listMetadata.createIndex();
            String gridviewId = listMetadata.getItem(GRIDVIEW).getId();
            for (ControlAp<?> item : listMetadata.getItems()) {
                if (gridviewId.equals(item.getParentId()) && !isExcluded(item, excludeFieldKeys)) {
                    billListColumnAp.add(item);
                }
            }
        }
        return billListColumnAp;
    }

    private static boolean isExcluded(ControlAp<?> item, Set<String> excludeFieldKeys) {
        if (excludeFieldKeys == null || !(item instanceof ListColumnAp) || ((ListColumnAp) item).getListFieldId() == null) {
            return false;
        }
        return excludeFieldKeys.contains(((ListColumnAp) item).getListFieldId().split("\\.")[0]);
    }
}
