// Stand-in of the platform's key press of a designer: the key code and whether Ctrl, Shift or Alt was held.
package kd.bos.form.control.events;

import java.util.EventObject;

public class KeyPressArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int keyCode;
    private final boolean ctrlKey;
    private final boolean shiftKey;
    private final boolean altKey;

    public KeyPressArgs(Object source, int keyCode, boolean ctrlKey, boolean shiftKey, boolean altKey) {
        super(source);
        this.keyCode = keyCode;
        this.ctrlKey = ctrlKey;
        this.shiftKey = shiftKey;
        this.altKey = altKey;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public boolean isCtrlKey() {
        return ctrlKey;
    }

    public boolean isShiftKey() {
        return shiftKey;
    }

    public boolean isAltKey() {
        return altKey;
    }
}
