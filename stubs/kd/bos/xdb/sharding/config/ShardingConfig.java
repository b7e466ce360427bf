// Stand-in of the platform's sharding configuration of a table: its sharding fields and index names.
package kd.bos.xdb.sharding.config;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class ShardingConfig {
    private final String[] shardingFields;
    private final Options options;

    public ShardingConfig(String[] shardingFields, String[] indexNames) {
        this.shardingFields = shardingFields;
        this.options = new Options(new LinkedHashSet<>(Arrays.asList(indexNames)));
    }

    public boolean isEnabled() {
        return true;
    }

    public String[] getShardingFields() {
        return shardingFields;
    }

    public Options getOptions() {
        return options;
    }

    public static class Options {
        private final Set<String> indexNameSet;

        public Options(Set<String> indexNameSet) {
            this.indexNameSet = indexNameSet;
        }

        public Set<String> getIndexNameSet() {
            return indexNameSet;
        }
    }
}
