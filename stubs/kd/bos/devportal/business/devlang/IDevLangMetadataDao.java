// Stand-in of the platform's development-language metadata access: converters, writers and reads of the host's
// metadata store.
package kd.bos.devportal.business.devlang;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public interface IDevLangMetadataDao {
    static IDevLangMetadataDao create() {
        return new IDevLangMetadataDao() {
        };
    }

    static IDevLangMetadataDao create(Map<String, Object> content) {
        return create();
    }

    static IDevLangMetadataDao create(String id) {
        return create();
    }

    default FormMetadataConverter getFormMetadataConverter() {
        return new FormMetadataConverter();
    }

    default MetadataWriter getMetadataWriter(String modelType) {
        return new MetadataWriter(modelType);
    }

    /** The base metadata of an extension's parent: its saved design. */
    default AbstractMetadata readBaseMeta(String id, MetaCategory category) {
        return MetadataDao.readMeta(id, category);
    }

    default AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return MetadataDao.readRuntimeMeta(id, category);
    }

    /** The saved design of a page (form and entity of that id) as design content in the given language. */
    default Map<String, Object> loadDesignerMetadata2(String id, String lang) {
        AbstractMetadata meta = MetadataDao.readMeta(id, MetaCategory.Form);
        EntityMetadata entity = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        if (meta == null) {
            return entity == null ? null : entity.buildDesignMeta(lang);
        }
        if (meta instanceof FormMetadata) {
            ((FormMetadata) meta).bindEntityMetadata(entity);
        }
        Map<String, Object> design = meta.buildDesignMeta(lang);
        design.put("modelType", meta.getModelType());
        design.putAll(MetadataDao.saveState(id));
        return design;
    }

    /** Locks the designer's language to the form's design language: the designer is told which it is. */
    default void lockLanguage(kd.bos.form.control.FormDesigner designer, String id) {
        kd.bos.form.IClientViewProxy proxy = designer.getView().getService(kd.bos.form.IClientViewProxy.class);
        proxy.invokeControlMethod(designer.getKey(), "lockLanguage", kd.bos.host.Host.setting("devLang", "zh_CN"));
    }
}
