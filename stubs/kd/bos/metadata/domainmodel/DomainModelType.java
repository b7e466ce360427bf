// Stand-in of the platform's domain model of a model type: its element types, from setting "domainModels"
// {model type: {element type: [{propertyName, editor}]}}, or {element type: {className, createClassName, properties:
// [{propertyName, editor}]}}; a model type without a definition has no element types.
package kd.bos.metadata.domainmodel;

import java.util.List;
import java.util.Map;

import kd.bos.host.BeanMaps;
import kd.bos.host.Host;

public class DomainModelType {
    private final String id;

    private DomainModelType(String id) {
        this.id = id;
    }

    public static DomainModelType getDomainModelType(String id) {
        return new DomainModelType(id);
    }

    public static DomainModelType getDomainModelType(String id, boolean fromCache) {
        return new DomainModelType(id);
    }

    public String getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public ElementType getElementType(String elementTypeId) {
        Map<String, Object> models = Host.setting("domainModels", null);
        Map<String, Object> model = models == null ? null : (Map<String, Object>) models.get(id);
        Object props = model == null || elementTypeId == null ? null : model.get(elementTypeId);
        ElementType type = new ElementType();
        type.setId(elementTypeId);
        if (props instanceof Map) {
            type.setClassName((String) ((Map<String, Object>) props).get("className"));
            type.setCreateClassName((String) ((Map<String, Object>) props).get("createClassName"));
            props = ((Map<String, Object>) props).get("properties");
            props = props == null ? new java.util.ArrayList<>() : props;
        }
        if (!(props instanceof List)) {
            return null;
        }
        for (Object p : (List<Object>) props) {
            type.getProperties().add(BeanMaps.toBean((Map<String, Object>) p, Property.class));
        }
        return type;
    }

    /** The version of the domain models: setting "domainModelVersion" (default "1"). */
    public static String getVersion() {
        return String.valueOf(Host.setting("domainModelVersion", "1"));
    }
}
