// Stand-in of the platform's listener of a list control's final selection.
package kd.bos.list.events;

public interface ListSelectedListener {
    void endSelect(EndSelectEvent event);
}
