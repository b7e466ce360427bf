/*
 * The common part of the form templates: the model type and its binder, the blank form made of
 * the template's root control, the blank entity made of its root entity, and the conversions
 * through the binder. A template names its root control and root entity through the two hooks.
 */
package kd.bos.designer.dao;

import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.DBServiceHelper;

public abstract class AbstractFormTemplate implements IFormTemplate {
    protected final String modelType;
    private final DomainModelBinder binder;

    protected AbstractFormTemplate(String modelType) {
        this.modelType = modelType;
        this.binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType));
    }

    public String getModelType() {
        return modelType;
    }

    /** The root control of a blank form of this template. */
    protected FormAp createRootAp() {
        return new FormAp();
    }

    /** The root entity of a blank entity of this template. */
    protected MainEntity createRootEntity() {
        return new MainEntity();
    }

    @Override
    public FormMetadata getFormMetadata() {
        FormMetadata form = new FormMetadata();
        String id = DBServiceHelper.genStringId();
        FormAp root = createRootAp();
        root.setId(id);
        form.getItems().add(root);
        form.setId(id);
        form.setModelType(modelType);
        return form;
    }

    @Override
    public EntityMetadata getEntityMetadata() {
        EntityMetadata entity = new EntityMetadata();
        String id = DBServiceHelper.genStringId();
        MainEntity root = createRootEntity();
        root.setId(id);
        entity.getItems().add(root);
        entity.setId(id);
        entity.setModelType(modelType);
        return entity;
    }

    @Override
    public DomainModelBinder getBinder() {
        return binder;
    }

    @Override
    public Object deserializeFromMap(Map<String, Object> map, Object base) {
        return new DcJsonSerializer(binder).deserializeFromMap(map, base);
    }

    @Override
    public Map<String, Object> serializeToMap(Object obj) {
        return new DcJsonSerializer(binder).serializeToMap(obj, null);
    }
}
