// Stand-in of the platform's XML binder of metadata: it also collects the texts of the locale rows it read, as
// "<element id>.<property>" -> text per language.
package kd.bos.metadata.dao;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleValue;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;

public class MetadataDcXmlBinder extends DomainModelBinder {
    private final Map<String, LocaleValue<?>> localeItems = new LinkedHashMap<>();

    public MetadataDcXmlBinder(DomainModelType domainModelType) {
        super(domainModelType);
    }

    public Map<String, LocaleValue<?>> getLocaleItems() {
        return localeItems;
    }
}
