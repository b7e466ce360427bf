// Stand-in of the platform's data set: rows of the selected fields, read once.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public void close() {
    }
}
