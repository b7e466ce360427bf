// Stand-in of the platform's entry grid column select-all listener.
package kd.bos.form.control.events;

public interface EntryGridColAllCheckedListener {
    void entryGridColAllChecked(EntryGridColAllCheckedEvent e);
}
