/* Stand-in for the host platform's resource manager: returns the built-in text of a message,
 * formatted with String.format only when arguments are given. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project) {
        return text;
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
