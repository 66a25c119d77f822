/* Stand-in for the host platform's string utilities (util package): a null-safe emptiness check. */
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
