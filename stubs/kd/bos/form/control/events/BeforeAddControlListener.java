// Stand-in of the platform's listener of fields about to be added on a designer.
package kd.bos.form.control.events;

public interface BeforeAddControlListener {
    void beforeAddControl(BeforeAddControlEvent event);
}
