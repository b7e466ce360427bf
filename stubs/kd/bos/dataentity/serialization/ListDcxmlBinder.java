// Stand-in of the platform's binder over a list of entity types.
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.host.BeanMaps;

public class ListDcxmlBinder extends DcBinder {
    private final List<IDataEntityType> types;

    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) {
        this.types = types;
    }

    public List<IDataEntityType> getTypes() {
        return types;
    }

    /** The bean class of the first type: a mapped class's own, else the one its name names in the metadata packages. */
    @Override
    public Class<?> getDefaultClass() {
        if (types == null || types.isEmpty()) {
            return null;
        }
        IDataEntityType t = types.get(0);
        return t instanceof DataEntityType ? ((DataEntityType) t).getBeanClass() : BeanMaps.classOf(t.getName());
    }
}
