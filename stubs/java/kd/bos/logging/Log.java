// Stand-in of the host platform's log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(Throwable e);

    void error(String message, Throwable e);
}
