// Stand-in of the platform's light-extension preview: a test mode for one extension, and the test runtime built
// from the extension's staged design (t_meta_bizobj_ext), kept apart from its live runtime.
package kd.bos.metadata.extensible;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.XmlMaps;

public class BizObjExtPreviewService {
    private static final ThreadLocal<String> TEST_ID = new ThreadLocal<>();

    public static void startTestMode(String id) {
        TEST_ID.set(id);
    }

    public static void endTestMode() {
        TEST_ID.remove();
    }

    /** The extension in test mode on this thread, or null. */
    public static String getTestId() {
        return TEST_ID.get();
    }

    /** The staged form and entity design maps of an extension, or null when it has none. */
    public static Map<String, Object> readStaged(String id, boolean entity) {
        String xml = DB.query(DBRoute.meta, "select fformdata_tag, fentitydata_tag from t_meta_bizobj_ext where fid = ?",
            new Object[] {id}, rs -> rs.next() ? rs.getString(entity ? 2 : 1) : null);
        return xml == null || xml.isEmpty() ? null : XmlMaps.fromXml(xml);
    }

    public static void buildTestRuntimeMeta(String id) {
        Map<String, Object> form = readStaged(id, false);
        Map<String, Object> entity = readStaged(id, true);
        Host.meta().putTestRuntime(id, form, entity);
    }
}
