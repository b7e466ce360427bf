// Stand-in of the platform's listener of a form designer's property panel: property button clicks, aliases, value updates.
package kd.bos.form.control.events;

public interface PropertyListener {
    void click(PropertyEvent e);

    void getPropertyAlias(PropertyEvent e);

    void updatePropsValue(PropertyEvent e);

    void openEmbedForm(PropertyEvent e);

    default void openSubDesigner(PropertyEvent e) {
    }

    default void afterSetProperty(PropertyEvent e) {
    }
}
