// Stand-in of the platform's form controller service of a page.
package kd.bos.mvc.form;

public interface IFormController {
    void showDesigner(String formNumber);
}
