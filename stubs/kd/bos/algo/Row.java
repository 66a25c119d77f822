/* Stand-in for the host platform's data set row: values by column name, ignoring case. */
package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

public class Row {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Long getLong(String column) {
        Object v = values.get(column);
        return v == null ? null : Long.valueOf(v.toString());
    }

    public Integer getInteger(String column) {
        Object v = values.get(column);
        return v == null ? null : Integer.valueOf(v.toString());
    }

    public String getString(String column) {
        Object v = values.get(column);
        return v == null ? null : v.toString();
    }
}
