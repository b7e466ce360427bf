// Stand-in of the platform's designer property event: the item, property, meta type and the event's parameters.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class PropertyEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String itemId;
    private final String propertName;
    private final String metaType;
    private final Map<String, Object> param;
    private List<String> itemIdList;

    public PropertyEvent(Object source, String itemId, String metaType, String propertName, Map<String, Object> param) {
        super(source);
        this.itemId = itemId;
        this.propertName = propertName;
        this.metaType = metaType;
        this.param = param;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPropertName() {
        return propertName;
    }

    public String getMetaType() {
        return metaType;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    /** The ids of the other items selected with this one (several items edited at once), or null. */
    public List<String> getItemIdList() {
        return itemIdList;
    }

    public void setItemIdList(List<String> itemIdList) {
        this.itemIdList = itemIdList;
    }
}
