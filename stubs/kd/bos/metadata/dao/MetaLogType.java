// Stand-in of the platform's metadata log types: what a log entry records.
package kd.bos.metadata.dao;

public enum MetaLogType {
    FormDesign(1), BizObjExtSave(2), BizObjExtDeploy(3);

    private final int value;

    MetaLogType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
