// Stand-in of the platform's print parameter: the print settings a settings form holds.
package kd.bos.metadata.entity.operation;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;

public class PrintParameter extends OperationParameter {
    private Map<String, Object> settings = new LinkedHashMap<>();

    /** The print parameter of a settings form: its header values. */
    public static PrintParameter getPrintParameter(IDataModel model) {
        PrintParameter p = new PrintParameter();
        DynamicObject data = model.getDataEntity();
        for (DynamicProperty prop : data.getDynamicObjectType().getProperties()) {
            Object v = data.get(prop.getName());
            if (v != null && !(v instanceof DynamicObjectCollection) && !"id".equals(prop.getName())) {
                p.settings.put(prop.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        return p;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, Object> settings) {
        this.settings = settings;
    }
}
