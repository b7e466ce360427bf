// Stand-in of the platform's metadata reader: a form or entity by id from the host's metadata store; in an
// extension's test mode, its staged design.
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.BeanMaps;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.BizObjExtPreviewService;
import kd.bos.metadata.form.FormMetadata;

public class MetadataReader {
    private String modelType;

    public MetadataReader() {
    }

    /** A reader of runtime (true) or design metadata; reads name which it wants. */
    public MetadataReader(boolean runtime) {
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    /** The XML serializer of the reader's model type, with the given binder or a metadata binder of its own. */
    public kd.bos.dataentity.serialization.DcxmlSerializer getDcxmlSerializer(kd.bos.dataentity.serialization.DcBinder binder) {
        kd.bos.metadata.domainmodel.DomainModelBinder b = binder instanceof kd.bos.metadata.domainmodel.DomainModelBinder
            ? (kd.bos.metadata.domainmodel.DomainModelBinder) binder
            : new MetadataDcXmlBinder(modelType == null ? null : kd.bos.metadata.domainmodel.DomainModelType.getDomainModelType(modelType));
        return new kd.bos.dataentity.serialization.DcxmlSerializer(b);
    }

    /** The id of the metadata with the number. */
    public String loadIdByNumber(String number, MetaCategory category) {
        return MetadataDao.getIdByNumber(number, category);
    }
    public AbstractMetadata readMeta(String id, IDataEntityType type, boolean runtime) {
        boolean entity = type != null && type.getName() != null && type.getName().toLowerCase().contains("entity");
        if (id != null && id.equals(BizObjExtPreviewService.getTestId())) {
            Map<String, Object> staged = BizObjExtPreviewService.readStaged(id, entity);
            if (staged != null) {
                return (AbstractMetadata) BeanMaps.toBean(staged, entity ? (Class) EntityMetadata.class : FormMetadata.class);
            }
        }
        MetaCategory category = entity ? MetaCategory.Entity : MetaCategory.Form;
        return runtime ? MetadataDao.readRuntimeMeta(id, category) : MetadataDao.readMeta(id, category);
    }

    public AbstractMetadata readMeta(String id, IDataEntityType type, boolean runtime, boolean withLocale) {
        return readMeta(id, type, runtime);
    }
}
