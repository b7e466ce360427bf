// The stand-in host's embedded database: H2 in memory, built from the DDL files in host-schema/ at each reset.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostDb {
    private static final Pattern WRITE = Pattern.compile("^\\s*(?:update|insert\\s+into|delete\\s+from|merge\\s+into)\\s+([\\w.]+)",
        Pattern.CASE_INSENSITIVE);
    private static Connection connection;
    private static long nextId = 1000000;
    private static final Set<String> WRITTEN = new LinkedHashSet<>();

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:host;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", "");
                createSchema();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** Drops every table and builds the schema again. */
    public static synchronized void reset() {
        WRITTEN.clear();
        if (connection != null) {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP ALL OBJECTS");
                createSchema();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void createSchema() throws SQLException {
        URL dir = HostDb.class.getResource("/host-schema");
        if (dir == null) {
            return;
        }
        File[] files;
        try {
            files = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".sql"));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        Arrays.sort(files);
        try (Statement st = connection.createStatement()) {
            for (File f : files) {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replaceAll("(?m)--.*$", "");
                for (String stmt : text.split(";")) {
                    if (!stmt.trim().isEmpty()) {
                        st.execute(stmt);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized long nextId() {
        return ++nextId;
    }

    public static void written(String sql) {
        Matcher m = WRITE.matcher(sql);
        if (m.find()) {
            WRITTEN.add(m.group(1).toLowerCase(Locale.ROOT));
        }
    }

    /** Writes a cloud's t_meta_bizcloud row, replacing the one it had. */
    public static void putCloud(Object id, Object number, Object name, Object isv) {
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.meta, "delete from t_meta_bizcloud where fid = ?", new Object[] {id});
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.meta, "insert into t_meta_bizcloud (fid, fnumber, fname, fisv) values (?, ?, ?, ?)",
            new Object[] {id, number, name, isv});
    }

    /** Seeds rows of a table, column by column. */
    public static void seed(String table, List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            List<String> cols = new ArrayList<>(row.keySet());
            String sql = "insert into " + table + " (" + String.join(",", cols) + ") values ("
                + String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")";
            kd.bos.db.DB.execute(kd.bos.db.DBRoute.meta, sql, row.values().toArray());
        }
        WRITTEN.remove(table.toLowerCase(Locale.ROOT));
    }

    /** The rows now in every table the run wrote to. */
    public static Map<String, List<Map<String, Object>>> writtenTables() {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        for (String table : WRITTEN) {
            out.put(table, rows("select * from " + table));
        }
        return out;
    }

    public static List<Map<String, Object>> rows(String sql) {
        List<Map<String, Object>> list = new ArrayList<>();
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    if (v instanceof java.sql.Clob) {
                        v = rs.getString(i);
                    }
                    row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), v);
                }
                list.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }
}
