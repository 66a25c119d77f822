/*
 * Stand-in for the host platform's query filter, evaluated on records. Operators: = != <> < <= > >=
 * in, not in, like (% and _), is null, is not null. The property may be a dotted path through
 * references, entries and multi-references; a path through an entry matches when any row does (and
 * != / not in when no row matches the positive form). and/or change this filter in place and
 * return it; they fold from the left. The filters of an array are ANDed.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter {
    private final String property;
    private final String op;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property.trim();
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String op, Object value) {
        return or(new QFilter(property, op, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject record) {
        boolean result = testLeaf(record);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testLeaf(DynamicObject record) {
        List<Object> values = new ArrayList<>();
        collect(record, property.split("\\."), 0, values);
        switch (op) {
            case "is null":
                return values.stream().allMatch(v -> v == null || "".equals(v) || Long.valueOf(0L).equals(v));
            case "is not null":
                return !values.stream().allMatch(v -> v == null || "".equals(v) || Long.valueOf(0L).equals(v));
            case "=":
                return values.stream().anyMatch(v -> same(v, value));
            case "!=":
            case "<>":
                return values.stream().noneMatch(v -> same(v, value));
            case "in":
                return values.stream().anyMatch(v -> items(value).stream().anyMatch(i -> same(v, i)));
            case "not in":
                return values.stream().noneMatch(v -> items(value).stream().anyMatch(i -> same(v, i)));
            case "like":
                Pattern p = Pattern.compile(Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                        Pattern.DOTALL);
                return values.stream().anyMatch(v -> v != null && p.matcher(v.toString()).matches());
            case "<":
                return values.stream().anyMatch(v -> v != null && value != null && compare(v, value) < 0);
            case "<=":
                return values.stream().anyMatch(v -> v != null && value != null && compare(v, value) <= 0);
            case ">":
                return values.stream().anyMatch(v -> v != null && value != null && compare(v, value) > 0);
            case ">=":
                return values.stream().anyMatch(v -> v != null && value != null && compare(v, value) >= 0);
            default:
                throw new IllegalArgumentException("Unknown operator: " + op);
        }
    }

    /** The values a path reaches from a record; a reference at the end of the path gives its id. */
    private static void collect(Object current, String[] path, int i, List<Object> out) {
        if (!(current instanceof DynamicObject)) {
            out.add(current);
            return;
        }
        DynamicObject record = (DynamicObject) current;
        String name = path[i];
        DynamicProperty p = record.getDynamicObjectType().getProperty(name);
        if (p != null && p.isRef() && i == path.length - 1) {
            out.add(record.refId(p));
            return;
        }
        Object next = record.get(name);
        if (next instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) next) {
                Object item = row.getDynamicObjectType().getProperty("fbasedataid") != null && (i == path.length - 1
                        || !"fbasedataid".equals(path[i + 1])) ? row.get("fbasedataid") : row;
                if (i == path.length - 1) {
                    out.add(item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item);
                } else {
                    collect(item, path, i + 1, out);
                }
            }
        } else if (i == path.length - 1 || next == null) {
            out.add(next instanceof DynamicObject ? ((DynamicObject) next).getPkValue() : next);
        } else {
            collect(next, path, i + 1, out);
        }
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** Equality after conversion: Boolean vs "1"/"0", Long vs Integer vs numeric text, a record by its id. */
    public static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Order after conversion, as for same. */
    private static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        return x != null && y != null ? x.compareTo(y) : a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }
}
