/*
 * Part of the stand-in host: reads the project's entity metadata (metadata.json on the class path)
 * into record types. Every entity and entry row gets an implicit long "id" first; entry rows also
 * an integer "seq". A string value at the top level names another entity: an alias for the same
 * records. Multi-reference rows are typed with "fpkid" and "fbasedataid".
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public final class Metadata {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static {
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata.json")) {
            JSONObject root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            for (Map.Entry<String, Object> e : root.entrySet()) {
                if (e.getValue() instanceof JSONObject) {
                    MainEntityType type = new MainEntityType(e.getKey());
                    type.addProperty(property("id", "long", null, null));
                    addFields(type, (JSONObject) e.getValue());
                    TYPES.put(e.getKey(), type);
                }
            }
            root.forEach((name, value) -> {
                if (value instanceof String) {
                    TYPES.put(name, TYPES.get(value));
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException("metadata.json can't be read", e);
        }
    }

    private Metadata() {
    }

    /** The entity of that name or alias; throws for a name the metadata doesn't declare. */
    public static MainEntityType get(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("Unknown entity: " + entity);
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (f.getValue() instanceof JSONObject) {
                DynamicObjectType rows = new DynamicObjectType(type.getName() + "." + f.getKey());
                rows.addProperty(property("id", "long", null, null));
                rows.addProperty(property("seq", "integer", null, null));
                addFields(rows, (JSONObject) f.getValue());
                DynamicProperty entry = new DynamicProperty();
                entry.init(f.getKey(), "entry", null, null, rows);
                type.addProperty(entry);
                continue;
            }
            String spec = (String) f.getValue();
            String display = null;
            int bar = spec.indexOf('|');
            if (bar >= 0) {
                display = spec.substring(bar + 1);
                spec = spec.substring(0, bar);
            }
            String[] parts = spec.trim().split("\\s+");
            type.addProperty(property(f.getKey(), parts[0], display, parts.length > 1 ? parts[1] : null));
        }
    }

    /** A property of the given kind, typed by the matching property class. */
    public static DynamicProperty property(String name, String kind, String display, String refEntity) {
        DynamicProperty p;
        DynamicObjectType itemType = null;
        switch (kind) {
            case "text": p = new TextProp(); break;
            case "combo": p = new ComboProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "integer": p = new IntegerProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "amount": p = new AmountProp(); break;
            case "date": p = new DateProp(); break;
            case "ref": p = new BasedataProp(); break;
            case "long":
            case "any": p = new DynamicProperty(); break;
            case "mulref":
                p = new MulBasedataProp();
                itemType = new DynamicObjectType(name);
                itemType.addProperty(property("fpkid", "long", null, null));
                itemType.addProperty(property("fbasedataid", "ref", null, refEntity));
                break;
            default: throw new IllegalArgumentException("Unknown field type '" + kind + "' of " + name);
        }
        p.init(name, kind, display, refEntity, itemType);
        return p;
    }

    /** The property a dotted path ends at, through references, entries and multi-references. */
    public static DynamicProperty resolve(DynamicObjectType type, String path) {
        DynamicProperty p = null;
        for (String seg : path.split("\\.")) {
            if (p != null) {
                type = p.isRef() ? get(p.getRefEntity()) : p.getItemType();
            }
            p = type == null ? null : type.getProperty(seg);
            if (p == null) {
                throw new IllegalArgumentException("No field '" + path + "' on " + type.getName());
            }
        }
        return p;
    }
}
