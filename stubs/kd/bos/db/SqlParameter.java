// Stand-in of the platform's SQL parameter of the db package, the same as the data-entity one.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }

    public SqlParameter(int dbType, Object value) {
        super(dbType, value);
    }
}
