// Stand-in of the platform's converter of form design content: formmeta, entitymeta and their texts in other
// languages (localeItems) into a form with its entity bound, and back in a given language.
package kd.bos.metadata.dao.converter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.BeanMaps;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class FormMetadataConverter implements IMetadataConverter {
    private boolean restoreDiffLang;

    public void setRestoreDiffLang(boolean restoreDiffLang) {
        this.restoreDiffLang = restoreDiffLang;
    }

    public boolean isRestoreDiffLang() {
        return restoreDiffLang;
    }

    @Override
    @SuppressWarnings("unchecked")
    public AbstractMetadata convertTo(Map<String, Object> content) {
        Map<String, Object> formmeta = (Map<String, Object>) content.get("formmeta");
        Map<String, Object> entitymeta = (Map<String, Object>) content.get("entitymeta");
        List<Object> roots = new ArrayList<>();
        FormMetadata form = formmeta == null ? null : BeanMaps.toBean(formmeta, FormMetadata.class);
        EntityMetadata entity = entitymeta == null ? null : BeanMaps.toBean(entitymeta, EntityMetadata.class);
        roots.add(form);
        roots.add(entity);
        BeanMaps.applyLocaleItems(roots, BeanMaps.localeItemList(content.get("localeItems")));
        if (form == null) {
            return entity;
        }
        if (entity != null) {
            form.bindEntityMetadata(entity);
        }
        form.createIndex();
        return form;
    }

    @Override
    public Map<String, Object> convertLang(Map<String, Object> content, String lang) {
        AbstractMetadata metadata = convertTo(content);
        Map<String, Object> out = new LinkedHashMap<>(content);
        out.putAll(metadata.buildDesignMeta(lang));
        return out;
    }
}
