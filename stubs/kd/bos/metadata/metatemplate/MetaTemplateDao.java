// Stand-in of the platform's control-combination template store: templates are rows of bos_metafragtpl, favourites
// the current user's configurations "metafragtpl_<id>" (T_BAS_USERCONFIG); permissions are setting
// "metaFragTplPermissions" (the granted permission items; all when absent).
package kd.bos.metadata.metatemplate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.BeanMaps;
import kd.bos.host.Host;
import kd.bos.host.XmlMaps;
import kd.bos.orm.query.QFilter;

public class MetaTemplateDao {
    private static final String CONFIG_PREFIX = "metafragtpl_";

    public static MetaTemplateDao getInstance() {
        return new MetaTemplateDao();
    }

    public boolean hasMetaFragTplPermission(String permItemId) {
        List<?> granted = Host.setting("metaFragTplPermissions", (List<?>) null);
        return granted == null || granted.contains(permItemId);
    }

    /** The number of templates of the model type that this enterprise holds. */
    public int getEnterPriceMetaFragCount(String modelType) {
        return Host.data().query("bos_metafragtpl", new QFilter("modeltype", "=", modelType)).size();
    }

    public String buildV2FormMetaXml(List<Map<String, Object>> items, String modelType) {
        return metaXml("FormMetadata", items, modelType);
    }

    public String buildV2EntityMetaXml(List<Map<String, Object>> items, String modelType) {
        return metaXml("EntityMetadata", items, modelType);
    }

    /** The design XML of a metadata of the type holding the items. */
    private static String metaXml(String type, List<Map<String, Object>> items, String modelType) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put(BeanMaps.TYPE, type);
        meta.put("ModelType", modelType);
        meta.put("Items", items);
        return XmlMaps.toXml(meta);
    }

    /** Counts a new template: the run's services list it ("metaFragNewCount"). */
    public void recordMetaFragNewCount(Map<String, Object> context) {
        Host.serviceList("metaFragNewCount").add(context);
    }

    /** Marks the template as a favourite of the current user. */
    public boolean collectMetaFrag(String id) {
        long userId = RequestContext.get().getCurrUserId();
        unCollectMetaFrag(id);
        DB.execute(DBRoute.basedata, "INSERT INTO T_BAS_USERCONFIG (FID, FUSERID, FKEY, FSETTING) VALUES (?, ?, ?, ?)",
            new Object[] {DB.genGlobalLongId(), userId, CONFIG_PREFIX + id, "1"});
        return true;
    }

    public boolean unCollectMetaFrag(String id) {
        DB.execute(DBRoute.basedata, "DELETE FROM T_BAS_USERCONFIG WHERE FKEY = ? AND FUSERID = ?",
            new Object[] {CONFIG_PREFIX + id, RequestContext.get().getCurrUserId()});
        return true;
    }

    /** The assistant data {id, name} of the group (rows of bos_assistantdata_detail with that group). */
    public DynamicObjectCollection getMetaFragAssistant(String group) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Host.data().type("bos_assistantdata_detail"), null);
        for (DynamicObject row : Host.data().query("bos_assistantdata_detail", new QFilter("group", "=", group))) {
            rows.add(row);
        }
        return rows;
    }

    /** The id of the template with the number, or null. */
    public String getIdByNumber(String number) {
        List<DynamicObject> rows = Host.data().query("bos_metafragtpl", new QFilter("number", "=", number));
        return rows.isEmpty() ? null : String.valueOf(rows.get(0).getPkValue());
    }
}
