// Stand-in of the platform's table schema reader, over the embedded database: null when the table does not exist.
package kd.bos.metadata.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.host.HostDb;

public class AlterTableUtil {
    /**
     * Ignores routeKey and withIndex, where the platform reads the route's database and, with
     * withIndex, the indexes.
     */
    public static DbMetadataTable getTableSchema(String routeKey, String tableName, boolean withIndex) {
        if (tableName == null || tableName.isEmpty()) {
            return null;
        }
        try (ResultSet rs = HostDb.connection().getMetaData().getColumns(null, null, tableName.toUpperCase(Locale.ENGLISH), null)) {
            DbMetadataTable table = null;
            while (rs.next()) {
                if (table == null) {
                    table = new DbMetadataTable(tableName);
                }
                table.getColumns().add(new DbMetadataColumn(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH)));
            }
            return table;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
