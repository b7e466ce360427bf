// Stand-in of the platform's app reader: an app's id by its number, from the bos_devportal_bizapp rows.
package kd.bos.metadata.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class AppReader {
    public static String getAppIdByNumber(String number) {
        List<DynamicObject> rows = Host.data().query("bos_devportal_bizapp", new QFilter("number", "=", number));
        return rows.isEmpty() ? null : String.valueOf(rows.get(0).getPkValue());
    }

    /** The number of an app given by its id. */
    public static String getAppNumberById(String id) {
        DynamicObject app = id == null || id.isEmpty() ? null : Host.data().load("bos_devportal_bizapp", id);
        return app == null ? null : app.getString("number");
    }
}
