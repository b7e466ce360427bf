// Stand-in of the platform's XML serializer of metadata: design XML and beans through the host's converters.
package kd.bos.dataentity.serialization;

import kd.bos.host.BeanMaps;
import kd.bos.host.XmlMaps;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public class DcxmlSerializer {
    private final DomainModelBinder binder;

    public DcxmlSerializer(DomainModelBinder binder) {
        this.binder = binder;
    }

    public DomainModelBinder getBinder() {
        return binder;
    }

    public Object deserializeFromString(String xml, Object base) {
        return BeanMaps.toBean(XmlMaps.fromXml(xml));
    }

    public String serializeToString(Object obj, Object base) {
        return XmlMaps.toXml(BeanMaps.toMap(obj));
    }
}
