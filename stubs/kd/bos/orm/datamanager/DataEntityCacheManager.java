// Stand-in of the platform's entity cache manager: drops the host store's cached rows of one entity.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Host;

public class DataEntityCacheManager {
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public void removeByDt() {
        Host.data().clearCache(type.getName());
    }

    public void removeByFilterDt() {
        Host.data().clearCache(type.getName());
    }

    public void removeByPrimaryKey(Object[] pks) {
        Host.data().clearCache(type.getName());
    }
}
