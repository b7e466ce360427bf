// Stand-in of the platform's Button control.
package kd.bos.form.control;

public class Button extends Control {
    public void setText(String text) {
        state().put("text", text);
    }
}
