// Stand-in of the platform's inline frame: its source URL is client state kept by the view.
package kd.bos.form.control;

public class IFrame extends Control {
    public void setSrc(String src) {
        state().put("src", src);
    }
}
