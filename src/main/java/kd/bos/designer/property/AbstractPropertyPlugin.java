/*
 * Base of the property editor dialogs: OK calls returnData, which hands the edited value back to
 * the designer and does nothing unless a subclass overrides it, and Cancel closes the dialog.
 */
package kd.bos.designer.property;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractPropertyPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equalsIgnoreCase(key)) {
            returnData();
        } else if (BTN_CANCEL.equalsIgnoreCase(key)) {
            getView().close();
        }
    }

    /** Returns the edited value to the designer. */
    protected void returnData() {
    }
}
