// Stand-in of the platform's grid: selection and focus are client state kept by the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener l) {
        if (!rowClickListeners.contains(l)) {
            rowClickListeners.add(l);
        }
    }

    public String getEntryKey() {
        return key;
    }

    @SuppressWarnings("unchecked")
    List<Integer> selected() {
        return (List<Integer>) state().computeIfAbsent("selectedRows", k -> new ArrayList<Integer>());
    }

    public int[] getSelectRows() {
        return selected().stream().mapToInt(Integer::intValue).toArray();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int row, boolean clearOthers) {
        if (clearOthers) {
            selected().clear();
        }
        if (!selected().contains(row)) {
            selected().add(row);
        }
        focus(row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selected().clear();
        for (int r : rows) {
            selected().add(r);
        }
        focus(focusRow);
    }

    public void clearEntryState() {
        selected().clear();
        state().remove("focusRow");
    }

    private void focus(int row) {
        state().put("focusRow", row);
        if (getModel() != null && row >= 0) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        }
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int r : rows) {
            state().put("lock#" + r, lock);
        }
    }

    public GridState getEntryState() {
        return new GridState();
    }

    /** The client's view of the grid: focused and selected rows. */
    public class GridState {
        public int getFocusRow() {
            Object row = state().get("focusRow");
            return row == null ? -1 : (Integer) row;
        }

        public int[] getSelectedRows() {
            return getSelectRows();
        }

        public EntryViewType getEntryViewType() {
            Object type = state().get("viewType");
            return type == null ? EntryViewType.GridView : (EntryViewType) type;
        }

        public void setEntryViewType(EntryViewType type) {
            state().put("viewType", type);
        }

        /** The client selects and focuses the row. */
        public void selectRow(int row) {
            selectRows(row, true);
        }
    }

    /** The host's row click: focuses and selects the row, then tells the listeners. */
    public void rowClick(int row, boolean doubleClick) {
        selectRows(row, true);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            if (doubleClick) {
                l.entryRowDoubleClick(new RowClickEvent(this, row));
            } else {
                l.entryRowClick(new RowClickEvent(this, row));
            }
        }
    }
}
