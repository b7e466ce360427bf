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

    private boolean onlyLocaleVale;
    private boolean resetLoacaleValueBy2052;

    /** Whether the XML read holds only the texts of one language (the binder's) for a base metadata. */
    public void setOnlyLocaleVale(boolean onlyLocaleVale) {
        this.onlyLocaleVale = onlyLocaleVale;
    }

    public void setResetLoacaleValueBy2052(boolean resetLoacaleValueBy2052) {
        this.resetLoacaleValueBy2052 = resetLoacaleValueBy2052;
    }

    /** A bean from the XML; the texts of a language row (LocaleItems of {id, property, text}, or any XML in locale-only
     *  mode) are put in the binder's language onto the base (and collected by a metadata binder). */
    @SuppressWarnings("unchecked")
    public Object deserializeFromString(String xml, Object base) {
        java.util.Map<String, Object> texts = XmlMaps.fromXml(xml);
        if (!onlyLocaleVale && (texts == null || !"LocaleItems".equals(texts.get(BeanMaps.TYPE)))) {
            return BeanMaps.toBean(texts);
        }
        java.util.List<java.util.Map<String, Object>> items = new java.util.ArrayList<>();
        Object list = texts == null ? null : texts.get("Items");
        for (Object o : list instanceof java.util.List ? (java.util.List<Object>) list : new java.util.ArrayList<>()) {
            java.util.Map<String, Object> t = (java.util.Map<String, Object>) o;
            java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
            values.put(binder.getLCId(), t.get("text"));
            java.util.Map<String, Object> item = new java.util.LinkedHashMap<>();
            item.put("id", String.valueOf(t.get("id")));
            item.put("property", t.get("property"));
            item.put("values", values);
            items.add(item);
            if (binder instanceof kd.bos.metadata.dao.MetadataDcXmlBinder) {
                ((kd.bos.metadata.dao.MetadataDcXmlBinder) binder).getLocaleItems().put(t.get("id") + "." + t.get("property"),
                    new kd.bos.dataentity.entity.LocaleString(binder.getLCId(), (String) t.get("text")));
            }
        }
        if (base != null) {
            BeanMaps.applyLocaleItems(new java.util.ArrayList<>(java.util.Collections.singletonList(base)), items);
        }
        return base;
    }

    public String serializeToString(Object obj, Object base) {
        return XmlMaps.toXml(BeanMaps.toMap(obj));
    }
}
