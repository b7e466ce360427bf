/*
 * Turns a stored organization id into its display name by searching the candidate entries in the
 * first context element for a matching Id. With no context, a non-list context or no match, the
 * value is returned unchanged.
 */
package kd.bos.designer.property.alias;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportUseOrgPropertyConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        if (this.context==null){
            return value;
        }
        // the first context element lists the candidates; map the id to its name
        if (this.context instanceof ArrayList){
            List<Map<String,Object>> formMeta=(List)((ArrayList)this.context).get(0);
            for(Map<String,Object> item:formMeta){
                String id=(String)item.get("Id");
                if (value!=null && value.equals(id)){
                    return item.get("Name");
                }
            }
        }
        return value;
    }
}
