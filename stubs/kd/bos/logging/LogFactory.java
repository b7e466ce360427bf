// Stand-in of the platform's log factory: errors and warnings go to standard error, the rest is dropped.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void print(String level, Object msg, Throwable e) {
                if (Boolean.getBoolean("host.quietlog")) {
                    return;
                }
                System.err.println(level + " " + name + ": " + msg);
                if (e != null) {
                    e.printStackTrace();
                }
            }

            public void info(String msg) {
            }

            public void info(String format, Object... args) {
            }

            public void debug(String msg) {
            }

            public void debug(String format, Object... args) {
            }

            public void warn(String msg) {
                print("WARN", msg, null);
            }

            // Args are dropped and the raw format printed, also in error's format overload; the
            // platform logger fills placeholders from them.
            public void warn(String format, Object... args) {
                print("WARN", format, null);
            }

            public void warn(Throwable e) {
                print("WARN", e, null);
            }

            public void error(String msg) {
                print("ERROR", msg, null);
            }

            public void error(String msg, Throwable e) {
                print("ERROR", msg, e);
            }

            public void error(String format, Object... args) {
                print("ERROR", format, null);
            }

            public void error(Throwable e) {
                print("ERROR", e, e);
            }

            public boolean isInfoEnabled() {
                return false;
            }

            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
