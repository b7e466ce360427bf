// Stand-in of the platform's listener of a designer's shortcut keys.
package kd.bos.form.control.events;

public interface ShortCutKeyListener {
    void keyDown(KeyPressArgs keys);
}
