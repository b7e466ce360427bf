/*
 * Shows a field's Features as the labels of the flags that are on, in a fixed order, joined by
 * ";". A flag counts as on when it is Boolean.TRUE or the text "true", so the single-field editor
 * (Booleans) and the batch editor (strings) get the same text. A value that is not a map gives
 * null; no flag on gives "". The context is not needed.
 */
package kd.bos.designer.property.alias;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 字段特性别名转换器
 */
public class FeaturesConverter extends AbstractPropertyConverter {

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public Object convert(Object value) {
        if (!(value instanceof Map)) {
            return null;
        }
        Map<?, ?> features = (Map<?, ?>) value;
        StringBuilder alias = new StringBuilder();
        for (Map.Entry<String, String> flag : labels().entrySet()) {
            Object on = features.get(flag.getKey());
            if (Boolean.TRUE.equals(on) || "true".equals(on)) {
                alias.append(alias.length() == 0 ? "" : ";").append(flag.getValue());
            }
        }
        return alias.toString();
    }

    /**
     * The flags of Features in display order, each with its localized label.
     */
    private static Map<String, String> labels() {
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("Copyable", ResManager.loadKDString("可复制", "FeaturesConverter_0", BOS_DESIGNER_PLUGIN));
        labels.put("MultiFillable", ResManager.loadKDString("可批量填充", "FeaturesConverter_1", BOS_DESIGNER_PLUGIN));
        labels.put("F7BatchFill", ResManager.loadKDString("F7批量填充", "FeaturesConverter_2", BOS_DESIGNER_PLUGIN));
        labels.put("Importable", ResManager.loadKDString("可引入", "FeaturesConverter_3", BOS_DESIGNER_PLUGIN));
        labels.put("Exportable", ResManager.loadKDString("可引出", "FeaturesConverter_4", BOS_DESIGNER_PLUGIN));
        labels.put("SeriesNewTote", ResManager.loadKDString("连续新增携带", "FeaturesConverter_5", BOS_DESIGNER_PLUGIN));
        labels.put("BulkEditable", ResManager.loadKDString("可批量修改", "FeaturesConverter_6", BOS_DESIGNER_PLUGIN));
        labels.put("ConvertTote", ResManager.loadKDString("转换携带", "FeaturesConverter_7", BOS_DESIGNER_PLUGIN));
        labels.put("AllowVoucher", ResManager.loadKDString("可生成凭证", "FeaturesConverter_8", BOS_DESIGNER_PLUGIN));
        labels.put("WorkflowModifiable", ResManager.loadKDString("工作流可修改", "FeaturesConverter_9", BOS_DESIGNER_PLUGIN));
        return labels;
    }
}
