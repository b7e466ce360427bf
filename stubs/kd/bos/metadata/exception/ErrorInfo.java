// Stand-in of the platform's error of a metadata check.
package kd.bos.metadata.exception;

public class ErrorInfo {
    private String error;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
