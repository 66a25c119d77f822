/* Stand-in for the treasury framework's emptiness check: null, blank text, empty collections, maps
 * and arrays, and integral zero count as empty. */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Long || obj instanceof Integer || obj instanceof Short || obj instanceof Byte) {
            return ((Number) obj).longValue() == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
