// Stand-in of the platform's entry operation "set top": the selected rows of the entry move to its top, in their order.
package kd.bos.form.operate;

import java.util.Arrays;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;

public class SetEntryTop {
    private final String entryKey;
    private final IFormView view;

    public SetEntryTop(String entryKey, IFormView view) {
        this.entryKey = entryKey;
        this.view = view;
    }

    public OperationResult invokeOperation() {
        int[] selected = ((AbstractGrid) view.getControl(entryKey)).getSelectRows();
        Arrays.sort(selected);
        int top = 0;
        for (int row : selected) {
            for (int i = row; i > top; i--) {
                view.getModel().moveEntryRowUp(entryKey, i);
            }
            top++;
        }
        return new OperationResult();
    }
}
