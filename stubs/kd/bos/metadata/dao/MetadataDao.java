// Stand-in of the platform's metadata access, over the host's in-memory metadata store.
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.host.BeanMaps;
import kd.bos.host.Host;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        Map<String, Object> map = category == MetaCategory.Entity ? Host.meta().getEntity(id) : Host.meta().getForm(id);
        if (map == null) {
            return null;
        }
        return BeanMaps.toBean(map, category == MetaCategory.Entity ? (Class) EntityMetadata.class : FormMetadata.class);
    }

    public static String getMasterId(String id) {
        return id == null ? null : Host.meta().masterId(id);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return Host.meta().idByNumber(number);
    }

    public static String getNumberById(String id) {
        return Host.meta().numberOf(id);
    }
}
