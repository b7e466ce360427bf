// Stand-in of the platform's markdown control: its text is client state kept by the view.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    public String getText() {
        return (String) state().get("text");
    }

    public void setText(String text) {
        state().put("text", text);
    }
}
