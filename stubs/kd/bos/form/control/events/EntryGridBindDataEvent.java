// Stand-in of the platform's entry grid bind event: the rows the grid sends to the client and their data.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {
    private final List<RowDataEntity> rows;
    private final Map<String, Object> data;

    public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows) {
        this(source, rows, new java.util.LinkedHashMap<>());
    }

    public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows, Map<String, Object> data) {
        super(source);
        this.rows = rows;
        this.data = data;
    }

    /** The data sent to the client: {dataindex: {field: position, cprop: position}, rows: [[cell values..., cprop]]}. */
    public Map<String, Object> getData() {
        return data;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }
}
