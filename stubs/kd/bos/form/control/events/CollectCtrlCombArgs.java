// Stand-in of the platform's arguments of collecting a control combination: its key and whether it is collected.
package kd.bos.form.control.events;

public class CollectCtrlCombArgs {
    private final String ctrlCombKey;
    private final boolean collected;

    public CollectCtrlCombArgs(String ctrlCombKey, boolean collected) {
        this.ctrlCombKey = ctrlCombKey;
        this.collected = collected;
    }

    public String getCtrlCombKey() {
        return ctrlCombKey;
    }

    public boolean isCollected() {
        return collected;
    }
}
