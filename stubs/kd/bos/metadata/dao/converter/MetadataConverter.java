// Stand-in of the platform's base of the converters of design content into metadata.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public interface MetadataConverter {
    AbstractMetadata convertTo(Map<String, Object> content);
}
