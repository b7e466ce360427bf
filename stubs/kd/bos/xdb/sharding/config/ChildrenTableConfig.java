// Stand-in of the platform's sharding configuration of a child table: it follows its parent table's.
package kd.bos.xdb.sharding.config;

public class ChildrenTableConfig extends ShardingConfig {
    private final ShardingConfig parent;

    public ChildrenTableConfig(ShardingConfig parent) {
        super(parent.getShardingFields(), parent.getOptions().getIndexNameSet().toArray(new String[0]));
        this.parent = parent;
    }

    public ShardingConfig getParent() {
        return parent;
    }
}
