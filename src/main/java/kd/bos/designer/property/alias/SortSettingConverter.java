/*
 * Renders a sort configuration as the display names of its sorted list columns, joined by "; ".
 * The bill list column controls drawn from the context are flattened into the columns that can be
 * sorted, recursing into merged columns and column groups. Special column types and the fseq
 * column are left out. Each sort entry's FieldName is then matched against the list field ids of
 * those columns, in the order of the sort entries.
 */
package kd.bos.designer.property.alias;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.list.ApproverListColumnAp;
import kd.bos.metadata.list.DynamicTextListColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListColumnGroupAp;
import kd.bos.metadata.list.ListOperationColumnAp;
import kd.bos.metadata.list.MergeListColumnAp;
import kd.bos.metadata.list.VoucherNoListColumnAp;
import kd.bos.mservice.svc.picture.IPictureListColumnAp;

public class SortSettingConverter extends AbstractPropertyConverter {

    private static final String FSEQ = "fseq";

    @Override
    public Object convert(Object value) {
        if(!(value instanceof List) || ((List<?>) value).isEmpty()) {
            return null;
        }
        StringBuilder alias = new StringBuilder();
        List<ControlAp<?>> billListColumnAps = AliasConverterHelper.getBillListColumnAps((List)context, null);

        List<ControlAp<?>> canSortField = new ArrayList<>();
        for (ControlAp<?> ap : billListColumnAps) {
            // Picture, dynamic text, operation, voucher number and approver columns are never
            // sortable, so they are skipped together with anything inside them.
            if (isListColumn(ap)) {
                continue;
            }
            if (ap instanceof MergeListColumnAp || ap instanceof ListColumnGroupAp) {
                traverseGetSubControlAp(ap, canSortField);
            } else if (ap instanceof ListColumnAp && !(FSEQ.equals(((ListColumnAp)ap).getListFieldId()))) {
                // A column whose list field id was already collected replaces the earlier one and
                // moves to the end, so each id appears at most once and the later column's name
                // wins.
                canSortField.removeIf(item -> ((ListColumnAp)ap).getListFieldId().equals(((ListColumnAp)item).getListFieldId()));
                canSortField.add(ap);
            }
        }
        List<Map<String, Object>> opList = (List<Map<String, Object>>) value;
        // Output follows the order of the sort entries; a FieldName that matches no collected
        // column, such as fseq, adds nothing. Example: entries billno then fseq give only the
        // billno column's name.
        for (Map<String, Object> fieldSort : opList) {
            String listFieldId = (String) fieldSort.get("FieldName");
            for (ControlAp<?> ap : canSortField) {
                if (((ListColumnAp)ap).getListFieldId().equals(listFieldId)) {
                    // The first name is appended after an empty separator and every later one
                    // after "; ".
                    alias.append(alias.length() == 0 ? alias.toString() : "; ").append(ap.getName().getLocaleValue());
                }
            }
        }
        return alias.toString();
    }


    /**
     * Applies the same filtering as convert to the children of a merged column or group at any
     * depth, adding to the one shared result list.
     */
    private void traverseGetSubControlAp(ControlAp<?> ap, List<ControlAp<?>> canSortField) {

        List<ControlAp<?>> subControlAps = ((ContainerAp)ap).getItems();
        for (ControlAp<?> subControlAp:subControlAps) {
            if (isListColumn(subControlAp)) {
                continue;
            }
            if (subControlAp instanceof MergeListColumnAp || subControlAp instanceof ListColumnGroupAp) {
                traverseGetSubControlAp(subControlAp, canSortField);
            } else if (subControlAp instanceof ListColumnAp && !(FSEQ.equals(((ListColumnAp)subControlAp).getListFieldId()))) {
                canSortField.removeIf(item -> ((ListColumnAp)subControlAp).getListFieldId().equals(((ListColumnAp)item).getListFieldId()));
                canSortField.add(subControlAp);
            }
        }
    }

    private boolean isListColumn(ControlAp<?> ap) {
        if (ap instanceof IPictureListColumnAp || ap instanceof DynamicTextListColumnAp || ap instanceof ListOperationColumnAp || ap instanceof VoucherNoListColumnAp  || ap instanceof ApproverListColumnAp) {
            return true;
        }
        return false;
    }
}
