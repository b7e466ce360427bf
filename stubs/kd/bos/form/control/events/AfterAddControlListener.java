// Stand-in of the platform's listener of controls added on a designer.
package kd.bos.form.control.events;

public interface AfterAddControlListener {
    void afterAddControl(AfterAddControlEvent event);
}
