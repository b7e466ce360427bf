// Stand-in of the platform's result of a metadata check.
package kd.bos.metadata.exception;

public class CheckResultInfo {
    private final boolean success;
    private final ErrorInfo info;

    public CheckResultInfo(boolean success, ErrorInfo info) {
        this.success = success;
        this.info = info;
    }

    public boolean isSuccess() {
        return success;
    }

    public ErrorInfo getInfo() {
        return info;
    }
}
