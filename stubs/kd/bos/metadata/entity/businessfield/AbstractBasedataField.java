// Stand-in of the platform's base of base-data fields: the filter that limits the rows it may refer to.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.metadata.entity.commonfield.Field;

public abstract class AbstractBasedataField<T> extends Field<T> {
    private FilterCondition filter;

    public FilterCondition getFilter() {
        return filter;
    }

    public void setFilter(FilterCondition filter) {
        this.filter = filter;
    }

    /** The property of the referenced entity the field shows; none unless a subclass has one. */
    public String getDisplayProp() {
        return null;
    }
}
