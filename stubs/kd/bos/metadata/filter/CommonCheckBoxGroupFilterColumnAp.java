// Stand-in of the platform's check-box group of common filter columns.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class CommonCheckBoxGroupFilterColumnAp extends ContainerAp<Object> {

    /** The group of check-box filters of an entity tree node: a key from its field path when it has none. */
    public void setProperties(java.util.Map<String, Object> item) {
        Object id = item.get("Id");
        if (getKey() == null && id != null) {
            setKey(id.toString().replace('.', '_') + "_group");
        }
    }
}
