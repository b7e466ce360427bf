// Stand-in of the platform's entity metadata helper: preserved properties and the model type of a form root.
package kd.bos.metadata.dao;

import java.util.Arrays;
import java.util.List;

public class EntityMetadataUtil {
    /** Properties written even when they hold their default. */
    public static List<String> getPreservedPropertys() {
        return Arrays.asList("Id", "Key", "ParentId");
    }

    /** The model type whose forms have a root of this type. */
    public static String getModelTypeByForm(String formApType) {
        if (formApType == null) {
            return "DynamicFormModel";
        }
        switch (formApType) {
            case "BillFormAp":
                return "BillFormModel";
            case "BasedataFormAp":
                return "BaseFormModel";
            case "MobileBillFormAp":
                return "MobileBillFormModel";
            case "MobileFormAp":
                return "MobileFormModel";
            case "MobileListFormAp":
                return "MobileListModel";
            case "QueryListFormAp":
                return "QueryListModel";
            case "ListFormAp":
                return "BillListCardViewModel";
            default:
                return "DynamicFormModel";
        }
    }
}
