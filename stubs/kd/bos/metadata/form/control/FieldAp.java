// Stand-in of the platform's field control element, bound to an entity field by FieldId.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
    private String fieldId;
    private boolean fireUpdEvt;
    private int mobFieldPattern;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public int getMobFieldPattern() {
        return mobFieldPattern;
    }

    public void setMobFieldPattern(int mobFieldPattern) {
        this.mobFieldPattern = mobFieldPattern;
    }

    private Field<?> field;

    /** The bound field, known once the form is indexed with its entity. */
    public Field<?> getField() {
        return field;
    }

    public void bindField(Field<?> field) {
        this.field = field;
    }
}
