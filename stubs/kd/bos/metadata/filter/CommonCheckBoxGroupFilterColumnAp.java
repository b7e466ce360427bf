// Stand-in of the platform's check-box group of common filter columns.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class CommonCheckBoxGroupFilterColumnAp extends ContainerAp<Object> {

    /** The group of check-box filters of an entity tree node: its name. */
    public void setProperties(java.util.Map<String, Object> item) {
        Object name = item.get("Name");
        if (getName() == null && name != null) {
            setName(new kd.bos.dataentity.entity.LocaleString(name.toString()));
        }
    }
}
