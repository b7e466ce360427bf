// Stand-in of the platform's metadata serializer of a model type: design maps and beans through the host's converter.
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.host.BeanMaps;

public class MetadataSerializer {
    private final String modelType;

    public MetadataSerializer(String modelType) {
        this.modelType = modelType;
    }

    public String getModelType() {
        return modelType;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object base) {
        return BeanMaps.toBean(map);
    }

    public Map<String, Object> serializeToMap(Object obj, Object base) {
        return BeanMaps.toMap(obj);
    }

    public Map<String, Object> serializeToMap(Object obj) {
        return BeanMaps.toMap(obj);
    }

    /** The binder of the model type's domain model. */
    public kd.bos.metadata.domainmodel.DomainModelBinder getBinder() {
        return new kd.bos.metadata.domainmodel.DomainModelBinder(kd.bos.metadata.domainmodel.DomainModelType.getDomainModelType(modelType));
    }
}
