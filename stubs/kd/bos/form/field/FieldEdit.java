// Stand-in of the platform's field editor: a control bound to the model field of the same key.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String fieldKey;

    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** Enables or disables the field's cell in an entry row (the flag names a sub-part; none here). */
    public void setEnable(String flag, boolean enable, int rowIndex) {
        if (view != null) {
            view.setEnable(enable, rowIndex, key);
        }
    }

    public void setMustInput(boolean mustInput) {
        state().put("mustInput", mustInput);
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        state().put("caption", caption == null ? null : caption.toString());
    }
}
