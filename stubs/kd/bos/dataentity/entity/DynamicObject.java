/*
 * Stand-in for the host platform's record. Values are held by property name and converted to the
 * property's kind when set: "0"/"1"/"true"/"false" to Boolean, "" to null for dates, text to
 * numbers, an id or a record for a reference. "xxx_id" reads and writes a reference by its id. A
 * reference set by id is read as the referenced record from the store (null when there is none).
 * Dotted names read through references. A name the type doesn't declare throws. A reference to
 * "@field" takes its entity's name from that field of the same record.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return read(p);
        }
        DynamicProperty ref = idProperty(name);
        if (ref != null) {
            return refId(ref);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("No field '" + name + "' on " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && (p = idProperty(name)) == null) {
            throw new IllegalArgumentException("No field '" + name + "' on " + type.getName());
        }
        values.put(p.getName(), convert(p, value));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof String ? toDate(v) : (Date) v;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The reference property that "name" reads by id, when name ends with "_id". */
    private DynamicProperty idProperty(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
        return p != null && p.isRef() ? p : null;
    }

    /** The id a reference holds, without loading the record. */
    public Object refId(DynamicProperty p) {
        Object v = values.get(p.getName());
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private Object read(DynamicProperty p) {
        Object v = values.get(p.getName());
        switch (p.getKind()) {
            case "ref":
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                String entity = p.getRefEntity();
                DynamicObject target = Store.load(entity.startsWith("@") ? getString(entity.substring(1)) : entity, v);
                if (target != null) {
                    values.put(p.getName(), target);
                }
                return target;
            case "mulref":
            case "entry":
                if (v == null) {
                    v = newCollection(p);
                    values.put(p.getName(), v);
                }
                return v;
            case "text":
            case "combo":
                return v == null ? "" : v;
            case "boolean":
                return v == null ? Boolean.FALSE : v;
            case "long":
                return v == null ? 0L : v;
            case "integer":
                return v == null ? 0 : v;
            case "decimal":
            case "amount":
                return v == null ? BigDecimal.ZERO : v;
            default:
                return v;
        }
    }

    private static DynamicObjectCollection newCollection(DynamicProperty p) {
        return "mulref".equals(p.getKind()) ? new MulBasedataDynamicObjectCollection(p.getItemType())
                : new DynamicObjectCollection(p.getItemType());
    }

    private static Object convert(DynamicProperty p, Object value) {
        if (value == null) {
            return null;
        }
        switch (p.getKind()) {
            case "text":
            case "combo":
                return value.toString();
            case "boolean":
                return toBoolean(value);
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case "decimal":
            case "amount":
                return value.toString().isEmpty() ? null : new BigDecimal(value.toString());
            case "date":
                return value instanceof Date ? value : toDate(value);
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case "mulref":
                DynamicObjectCollection rows = newCollection(p);
                for (Object item : (List<?>) value) {
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", item instanceof DynamicObject && ((DynamicObject) item).type.getProperty("fbasedataid") != null
                            ? ((DynamicObject) item).values.get("fbasedataid") : item);
                }
                return rows;
            case "entry":
                if (value instanceof DynamicObjectCollection) {
                    return value;
                }
                throw new IllegalArgumentException("Can't set entry '" + p.getName() + "' to " + value);
            default:
                return value;
        }
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    private static Date toDate(Object v) {
        String text = v.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    /** The raw value, as set (a reference may be an id or a record). */
    public Object getRaw(String name) {
        return values.get(name);
    }
}
