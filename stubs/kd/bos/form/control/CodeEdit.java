// Stand-in of the platform's code editor control: its text is client state.
package kd.bos.form.control;

public class CodeEdit extends Control {
    public String getText() {
        return (String) state().get("text");
    }

    public void setText(String text) {
        state().put("text", text);
    }
}
