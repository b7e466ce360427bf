// Stand-in of the platform's events that raise a form rule, one bit each.
package kd.bos.entity.datamodel;

public enum RaiseEventType {
    FieldChanged(1), Initialized(2), ItemAdded(4), ItemRemoved(8), ItemReset(16), Reset(32), SelectRowChanged(64),
    AfterAdded(128), AfterFieldChanged(256);

    private final int value;

    RaiseEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
