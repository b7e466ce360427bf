// Stand-in of the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode metaNotFound = new ErrorCode("bos.metaNotFound", "%s");
}
