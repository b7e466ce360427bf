/*
 * A form template of one model type: it gives the blank form and entity metadata of that type, each
 * call a new one with a new id, and turns metadata into design maps and back through the binder of
 * its domain model. FormTemplateFactory picks the template of a model type.
 */
package kd.bos.designer.dao;

import java.util.Map;

import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public interface IFormTemplate {
    /** A new blank form: a new id, the template's model type, and its root control as the first item. */
    FormMetadata getFormMetadata();

    /** A new blank entity with the template's model type and root entity; callers set its id. */
    EntityMetadata getEntityMetadata();

    /** The binder of the template's domain model; the same instance on every call. */
    DomainModelBinder getBinder();

    /** The metadata object a design map describes (a form, an entity, a control or a field). */
    Object deserializeFromMap(Map<String, Object> map, Object base);

    /** The design map of a metadata object, with _Type_ at every level. */
    Map<String, Object> serializeToMap(Object obj);
}
