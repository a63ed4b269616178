// Stand-in of the host platform's log factory: writes to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log() {
            public void info(String message) {
                System.err.println("INFO " + cls.getSimpleName() + ": " + message);
            }

            public void error(Throwable e) {
                error(String.valueOf(e.getMessage()), e);
            }

            // Prints no stack trace, unlike the platform's log.
            public void error(String message, Throwable e) {
                System.err.println("ERROR " + cls.getSimpleName() + ": " + message + " (" + e + ")");
            }
        };
    }
}
