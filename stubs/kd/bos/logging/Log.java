/* Stand-in for the host platform's logger interface: info and error lines, with `{}` placeholders
 * in info messages. */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);
}
