// Stand-in of the platform's metadata kinds of a log entry.
package kd.bos.metadata.dao;

public enum MetaType {
    Form(1);

    private final int value;

    MetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
