// Stand-in of the platform's data set: rows of the selected fields, read once.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private Iterator<Row> cursor;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public void close() {
    }

    /** Whether a row is left to read with next. */
    public boolean hasNext() {
        if (cursor == null) {
            cursor = rows.iterator();
        }
        return cursor.hasNext();
    }

    public Row next() {
        hasNext();
        return cursor.next();
    }
}
