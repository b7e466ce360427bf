// Stand-in of the platform's exception with an error code; the message is the code's text filled with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(message(code, args, cause), cause);
        this.errorCode = code;
    }

    private static String message(ErrorCode code, Object[] args, Throwable cause) {
        String text = code == null ? null : code.getMessage();
        if (text == null) {
            return cause == null ? null : cause.getMessage();
        }
        if (args == null || args.length == 0) {
            return cause != null && "%s".equals(text) ? cause.getMessage() : text;
        }
        return String.format(text, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
