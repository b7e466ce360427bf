// Stand-in of the platform's listener of entity elements added on a designer.
package kd.bos.form.control.events;

public interface AddElementListener {
    void afterAddElement(AddElementEvent event);
}
