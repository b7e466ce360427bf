// Stand-in of the platform's SQL access: every route runs on the host's embedded H2 database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.host.HostDb;

public class DB {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = HostDb.connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) null, handler);
    }

    public static <T> T query(DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(route, sql, values(params), handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        HostDb.written(sql);
        try (PreparedStatement ps = HostDb.connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, (Object[]) null);
    }

    public static int execute(DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params) {
        return execute(route, sql, values(params));
    }

    public static int execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> rows) {
        int[] counts = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            counts[i] = execute(route, sql, rows.get(i));
        }
        return counts;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        try (ResultSet rs = HostDb.connection().getMetaData().getTables(null, null, table.toUpperCase(), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        List<String> keys = new ArrayList<>();
        try {
            DatabaseMetaData md = HostDb.connection().getMetaData();
            try (ResultSet rs = md.getPrimaryKeys(null, null, table.toUpperCase())) {
                while (rs.next()) {
                    keys.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return keys;
    }

    public static long genGlobalLongId() {
        return HostDb.nextId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = HostDb.nextId();
        }
        return ids;
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Long.toString(HostDb.nextId(), 36).toUpperCase();
        }
        return ids;
    }

    private static Object[] values(kd.bos.dataentity.SqlParameter[] params) {
        if (params == null) {
            return null;
        }
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i].getValue();
        }
        return values;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof kd.bos.dataentity.SqlParameter) {
                v = ((kd.bos.dataentity.SqlParameter) v).getValue();
            } else if (v instanceof SqlParameter) {
                v = ((SqlParameter) v).getValue();
            }
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    static Connection connection() {
        return HostDb.connection();
    }
}
