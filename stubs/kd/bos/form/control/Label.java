// Stand-in of the platform's Label control.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        state().put("text", text);
    }
}
