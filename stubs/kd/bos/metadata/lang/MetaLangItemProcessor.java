// Stand-in of the platform's processor of a metadata's texts: the texts of its resource collection
// ("<bundle>.<master id>.<element id>.<property>") are put onto its elements.
package kd.bos.metadata.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleValue;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.host.BeanMaps;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.LocaleKeyCollection;

public class MetaLangItemProcessor {
    private final String prefix;

    public MetaLangItemProcessor(DcBinder binder, String resBundleName, String masterId) {
        this.prefix = (resBundleName == null || resBundleName.isEmpty() ? "bos" : resBundleName) + "."
            + (masterId == null || masterId.isEmpty() ? "" : masterId + ".");
    }

    public void updateMetaLocaleItems(AbstractMetadata metadata, LocaleKeyCollection items) {
        List<Map<String, Object>> localeItems = new ArrayList<>();
        for (Map.Entry<String, LocaleValue<?>> e : items.entrySet()) {
            String key = e.getKey();
            int dot = key.lastIndexOf('.');
            if (!key.startsWith(prefix) || dot <= prefix.length()) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", key.substring(prefix.length(), dot));
            item.put("property", key.substring(dot + 1));
            item.put("values", new LinkedHashMap<>(e.getValue()));
            localeItems.add(item);
        }
        BeanMaps.applyLocaleItems(new ArrayList<>(Collections.singletonList(metadata)), localeItems);
    }
}
