// Stand-in of the platform's listener of elements dropped on a form designer: a palette element type, an entity item.
package kd.bos.form.control.events;

public interface CreateUIElemntListener {
    default void createUIByType(CreateUIByTypeEvent e) {
    }

    default void createUIElemntByEntityItem(CreateUIElemntByEntityItemEvent e) {
    }
}
