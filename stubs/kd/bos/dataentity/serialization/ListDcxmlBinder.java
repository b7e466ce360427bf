// Stand-in of the platform's binder over a list of entity types.
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.BeanMaps;

public class ListDcxmlBinder extends DcBinder {
    private final List<IDataEntityType> types;

    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) {
        this.types = types;
    }

    public List<IDataEntityType> getTypes() {
        return types;
    }

    /** The bean class of the first type, found by its name in the metadata packages. */
    @Override
    public Class<?> getDefaultClass() {
        return types == null || types.isEmpty() ? null : BeanMaps.classOf(types.get(0).getName());
    }
}
