// Stand-in of the platform's message box answers.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Abort, Retry, Ignore, Yes, No;

    public int getValue() {
        return ordinal();
    }
}
