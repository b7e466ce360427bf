// Stand-in of the platform's form controller: opening the designer of a form is recorded on the page.
package kd.bos.mvc.form;

import kd.bos.host.HostView;

public class FormController implements IFormController {
    private final HostView view;

    public FormController(HostView view) {
        this.view = view;
    }

    public void showDesigner(String formNumber) {
        view.recordClientCall("showDesigner", formNumber);
    }
}
