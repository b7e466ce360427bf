// Stand-in of the platform's data entity state of a mapped bean: a dirty flag per property.
package kd.bos.dataentity.entity;

import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BoolDataEntityState extends DataEntityState {
    private final List<? extends IDataEntityProperty> properties;
    private final BitSet dirty;

    public BoolDataEntityState(List<? extends IDataEntityProperty> properties, BitSet dirty) {
        this.properties = properties;
        this.dirty = dirty;
    }

    public void setDirty(boolean value) {
        dirty.set(0, properties.size(), value);
        setDataChanged(value);
    }
}
