// Stand-in of the platform's converter of print template design content.
package kd.bos.metadata.dao.converter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.BeanMaps;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.PrintMetadata;

public class PrintMetadataConverter implements IMetadataConverter {
    @Override
    @SuppressWarnings("unchecked")
    public AbstractMetadata convertTo(Map<String, Object> content) {
        PrintMetadata print = BeanMaps.toBean((Map<String, Object>) content.get("formmeta"), PrintMetadata.class);
        List<Object> roots = new ArrayList<>();
        roots.add(print);
        BeanMaps.applyLocaleItems(roots, BeanMaps.localeItemList(content.get("localeItems")));
        return print;
    }

    @Override
    public Map<String, Object> convertLang(Map<String, Object> content, String lang) {
        Map<String, Object> out = new LinkedHashMap<>(content);
        out.putAll(convertTo(content).buildDesignMeta(lang));
        return out;
    }
}
