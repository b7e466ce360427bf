// Stand-in of the platform's listener that creates combined name fields on a designer; the stand-in creates none.
package kd.bos.ext.form.control.events;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.CreateUIElemntListener;

public class NameCombineCreateUIElemntListener implements CreateUIElemntListener {
    public NameCombineCreateUIElemntListener(IFormView view) {
    }
}
