// Stand-in of the platform's column list of a table schema, searchable by column name ignoring case.
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

import kd.bos.dataentity.RefObject;

public class DbMetadataColumnCollection extends ArrayList<DbMetadataColumn> {
    private static final long serialVersionUID = 1L;

    /** True when a column of that name exists; its column goes into the holder. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean TryGetValue(String name, RefObject holder) {
        for (DbMetadataColumn c : this) {
            if (c.getName().equalsIgnoreCase(name)) {
                if (holder != null) {
                    holder.setValue(c);
                }
                return true;
            }
        }
        return false;
    }
}
