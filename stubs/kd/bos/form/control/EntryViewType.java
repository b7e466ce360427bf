// Stand-in of the platform's entry grid views.
package kd.bos.form.control;

public enum EntryViewType {
    GridView(0), TiledView(1);

    private final int value;

    EntryViewType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
