// Stand-in of the platform's entry operation "set bottom": the selected rows of the entry move to its end, in their order.
package kd.bos.form.operate;

import java.util.Arrays;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;

public class SetEntryBottom {
    private final String entryKey;
    private final IFormView view;

    public SetEntryBottom(String entryKey, IFormView view) {
        this.entryKey = entryKey;
        this.view = view;
    }

    public OperationResult invokeOperation() {
        int[] selected = ((AbstractGrid) view.getControl(entryKey)).getSelectRows();
        Arrays.sort(selected);
        int bottom = view.getModel().getEntryRowCount(entryKey) - 1;
        for (int s = selected.length - 1; s >= 0; s--) {
            for (int i = selected[s]; i < bottom; i++) {
                view.getModel().moveEntryRowDown(entryKey, i);
            }
            bottom--;
        }
        return new OperationResult();
    }
}
