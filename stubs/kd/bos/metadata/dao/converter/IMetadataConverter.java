// Stand-in of the platform's converter between design content and metadata.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public interface IMetadataConverter extends MetadataConverter {
    AbstractMetadata convertTo(Map<String, Object> content);

    Map<String, Object> convertLang(Map<String, Object> content, String lang);
}
