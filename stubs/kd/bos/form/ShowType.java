// Stand-in of the platform's show types, with the codes the designer stores.
package kd.bos.form;

public enum ShowType {
    InCurrentForm(2), InContainer(3), Floating(4), NonModal(5), Modal(6), NewTabPage(7), NewWindow(10), IFrame(11),
    MainNewTabPage(17);

    private final int value;

    ShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ShowType fromValue(int value) {
        for (ShowType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return null;
    }
}
