// Stand-in of the platform's sharding configuration: setting "shardingTables" lists the sharded tables.
package kd.bos.xdb;

import java.util.List;
import java.util.Map;

import kd.bos.host.Host;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class XDBConfig {
    public static ShardingConfigProvider getShardingConfigProvider() {
        return new ShardingConfigProvider();
    }

    public static class ShardingConfigProvider {
        /** Setting "shardingTables": {table: {fields: [...], indexes: [...]}}; null for a table that is not sharded. */
        @SuppressWarnings("unchecked")
        public ShardingConfig getConfig(String table) {
            Map<String, Object> all = Host.setting("shardingTables", null);
            Map<String, Object> def = all == null ? null : (Map<String, Object>) all.get(table);
            if (def == null) {
                return null;
            }
            List<Object> fields = (List<Object>) def.getOrDefault("fields", List.of());
            List<Object> indexes = (List<Object>) def.getOrDefault("indexes", List.of());
            return new ShardingConfig(fields.stream().map(String::valueOf).toArray(String[]::new),
                indexes.stream().map(String::valueOf).toArray(String[]::new));
        }
    }
}
