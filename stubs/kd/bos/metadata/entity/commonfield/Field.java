// Stand-in of the platform's field element: its column name and encrypt flag; dropped from the designer's palette it
// creates itself and its field control in the container.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.CreateUIElementArgs;
import kd.bos.metadata.ICreateUIElement;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> implements ICreateUIElement {
    private String fieldName;
    private boolean encrypt;
    private Field<?> controlField;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    /** The field that controls this one, when one is linked. */
    public Field<?> getControlField() {
        return controlField;
    }

    public void bindControlField(Field<?> controlField) {
        this.controlField = controlField;
    }

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** A new field of this class (new id, key from the class name) and a FieldAp bound to it, in the container. */
    public void createUIElements(CreateUIElementArgs args) {
        String parentId = args.getContainer() == null ? null : args.getContainer().getId();
        setId(kd.bos.servicehelper.DBServiceHelper.genStringId());
        setKey(getClass().getSimpleName().toLowerCase() + "_" + getId().toLowerCase());
        setName(new kd.bos.dataentity.entity.LocaleString(getClass().getSimpleName()));
        setParentId(parentId);
        args.getEntityElements().add(this);
        kd.bos.metadata.form.control.FieldAp ap = new kd.bos.metadata.form.control.FieldAp();
        ap.setId(kd.bos.servicehelper.DBServiceHelper.genStringId());
        ap.setKey(getKey());
        ap.setName(getName());
        ap.setFieldId(getId());
        ap.setParentId(parentId);
        args.getUiElemens().add(ap);
    }
}
