// Stand-in of the platform's writer of multi-language values into metadata: each locale item {element id: {property:
// {language: text}}} (or a design content's {id, property, values}) puts the texts of the given languages into that
// element's LocaleString property.
package kd.bos.metadata.lang;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class LangWriter {
    private final AbstractMetadata metadata;
    private final List<Map<String, Map<String, Object>>> localeItems;

    public LangWriter(DcBinder binder, AbstractMetadata metadata, List<Map<String, Map<String, Object>>> localeItems) {
        this.metadata = metadata;
        this.localeItems = localeItems;
    }

    @SuppressWarnings("unchecked")
    public void setLoaceValue(List<String> langs) {
        List<Object> elements = new ArrayList<>();
        elements.add(metadata);
        if (metadata instanceof FormMetadata) {
            elements.addAll(((FormMetadata) metadata).getItems());
        } else if (metadata instanceof EntityMetadata) {
            elements.addAll(((EntityMetadata) metadata).getItems());
        }
        for (Map<String, Map<String, Object>> item : localeItems) {
            if (item.containsKey("id") && item.containsKey("values")) {
                // a design content's locale item {id, property, values}
                Object id = item.get("id");
                Map<String, Object> byProperty = new java.util.LinkedHashMap<>();
                byProperty.put(String.valueOf(((Map<String, Object>) (Object) item).get("property")), item.get("values"));
                item = new java.util.LinkedHashMap<>();
                item.put(String.valueOf(id), byProperty);
            }
            for (Map.Entry<String, Map<String, Object>> e : item.entrySet()) {
                for (Object element : elements) {
                    String id = element instanceof AbstractElement ? ((AbstractElement) element).getId() : metadata.getId();
                    if (!e.getKey().equals(id)) {
                        continue;
                    }
                    for (Map.Entry<String, Object> prop : e.getValue().entrySet()) {
                        LocaleString value = localeString(element, prop.getKey());
                        if (value != null && prop.getValue() instanceof Map) {
                            for (String lang : langs) {
                                Object text = ((Map<String, Object>) prop.getValue()).get(lang);
                                if (text != null) {
                                    value.put(lang, text.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static LocaleString localeString(Object element, String property) {
        try {
            Method getter = element.getClass().getMethod("get" + property);
            Object v = getter.invoke(element);
            return v instanceof LocaleString ? (LocaleString) v : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
