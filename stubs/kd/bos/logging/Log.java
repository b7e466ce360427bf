// Stand-in of the platform's logger interface.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void debug(String msg);

    void debug(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void warn(Throwable e);

    void error(String msg);

    void error(String msg, Throwable e);

    void error(String format, Object... args);

    void error(Throwable e);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
