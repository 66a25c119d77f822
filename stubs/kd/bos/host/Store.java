/*
 * Part of the stand-in host: the one in-memory store of saved records, per entity. Records are kept
 * in a plain stored form (references as ids, multi-references as id lists, entries as lists of
 * rows), so every load hands out a fresh copy and a change counts only once it is saved. Saving
 * gives a new record and each new entry row a fresh Long id. snapshot/restore put the store (and
 * the SQL connection) back, for transactions and failed operations; what a transaction of its own
 * committed (commit) stays in the store through a later restore.
 */
package kd.bos.host;

import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    /** Ids below this are left to the data files; the store numbers new records from here. */
    public static final long FIRST_ID = 100000L;
    private static Map<String, Map<Long, Map<String, Object>>> records = new TreeMap<>();
    private static long nextId = FIRST_ID;
    /** Records that transactions of their own committed: entity, id and stored form (null once deleted). */
    private static final List<Object[]> committed = new ArrayList<>();

    private Store() {
    }

    /** Empties the store, for a new run. */
    public static void reset() {
        records = new TreeMap<>();
        nextId = FIRST_ID;
        committed.clear();
    }

    public static long nextId() {
        return nextId++;
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(Metadata.get(entity));
    }

    /** A fresh copy of the stored record, or null when there is none. */
    public static DynamicObject load(String entity, Object pk) {
        MainEntityType type = Metadata.get(entity);
        Map<String, Object> stored = table(type.getName()).get(toId(pk));
        return stored == null ? null : fromStored(type, stored, true);
    }

    /** Fresh copies of the stored records that pass every filter. */
    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        MainEntityType type = Metadata.get(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> stored : table(type.getName()).values()) {
            DynamicObject record = fromStored(type, stored, true);
            if (QFilter.testAll(filters, record)) {
                result.add(record);
            }
        }
        return result;
    }

    public static void save(DynamicObject record) {
        assignIds(record);
        table(record.getDynamicObjectType().getName()).put(toId(record.getPkValue()), toStored(record));
        record.getDataEntityState().setFromDatabase(true);
    }

    public static void delete(String entity, Collection<?> pks) {
        Map<Long, Map<String, Object>> table = table(Metadata.get(entity).getName());
        for (Object pk : pks) {
            table.remove(toId(pk));
        }
    }

    /** Every stored record of every entity, by entity name and id (the runner prints changes from it). */
    public static Map<String, Map<Long, Map<String, Object>>> records() {
        return records;
    }

    /** A copy of the whole store and a savepoint of the SQL connection, for restore. */
    public static Object[] snapshot() {
        return new Object[]{copy(records), nextId, Sql.savepoint(), committed.size()};
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object[] snapshot) {
        records = (Map<String, Map<Long, Map<String, Object>>>) copy(snapshot[0]);
        Sql.rollback((Savepoint) snapshot[2]);
        List<Object[]> kept = committed.subList((Integer) snapshot[3], committed.size());
        if (kept.isEmpty()) {
            nextId = (Long) snapshot[1];
        }
        for (Object[] record : kept) {
            if (record[2] == null) {
                table((String) record[0]).remove(record[1]);
            } else {
                table((String) record[0]).put((Long) record[1], (Map<String, Object>) copy(record[2]));
            }
        }
    }

    /** Keeps the store's records changed since the snapshot through any later restore. */
    @SuppressWarnings("unchecked")
    public static void commit(Object[] snapshot) {
        Map<String, Map<Long, Map<String, Object>>> before = (Map<String, Map<Long, Map<String, Object>>>) snapshot[0];
        Set<String> entities = new TreeSet<>(before.keySet());
        entities.addAll(records.keySet());
        for (String entity : entities) {
            Map<Long, Map<String, Object>> old = before.getOrDefault(entity, Map.of());
            Map<Long, Map<String, Object>> now = table(entity);
            Set<Long> ids = new TreeSet<>(old.keySet());
            ids.addAll(now.keySet());
            for (Long id : ids) {
                if (!Objects.equals(old.get(id), now.get(id))) {
                    committed.add(new Object[]{entity, id, copy(now.get(id))});
                }
            }
        }
    }

    public static long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return records.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Gives the record, and each of its entry rows, a fresh id where it has none. */
    public static void assignIds(DynamicObject record) {
        if (record.getDynamicObjectType().getProperty("id") != null && record.getLong("id") == 0L) {
            record.set("id", nextId());
        }
        for (DynamicProperty p : properties(record.getDynamicObjectType())) {
            if ("entry".equals(p.getKind())) {
                for (DynamicObject row : record.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static List<DynamicProperty> properties(DynamicObjectType type) {
        List<DynamicProperty> list = new ArrayList<>();
        type.getProperties().forEach(p -> list.add((DynamicProperty) p));
        return list;
    }

    /** The stored form of a record: plain values, ids for references, lists for collections. */
    public static Map<String, Object> toStored(DynamicObject record) {
        Map<String, Object> stored = new LinkedHashMap<>();
        for (DynamicProperty p : properties(record.getDynamicObjectType())) {
            switch (p.getKind()) {
                case "ref":
                    stored.put(p.getName(), record.refId(p));
                    break;
                case "mulref":
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject row : record.getDynamicObjectCollection(p.getName())) {
                        ids.add(row.refId(row.getDynamicObjectType().getProperty("fbasedataid")));
                    }
                    stored.put(p.getName(), ids);
                    break;
                case "entry":
                    List<Object> rows = new ArrayList<>();
                    for (DynamicObject row : record.getDynamicObjectCollection(p.getName())) {
                        rows.add(toStored(row));
                    }
                    stored.put(p.getName(), rows);
                    break;
                default:
                    stored.put(p.getName(), record.getRaw(p.getName()));
            }
        }
        return stored;
    }

    /** A record of the type built from its stored form (also the form of the runner's data file). */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromStored(DynamicObjectType type, Map<String, Object> stored, boolean fromDatabase) {
        DynamicObject record = new DynamicObject(type);
        for (Map.Entry<String, Object> e : stored.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p == null) {
                throw new IllegalArgumentException("No field '" + e.getKey() + "' on " + type.getName());
            }
            if ("entry".equals(p.getKind()) && e.getValue() != null) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(p.getName());
                for (Object row : (List<Object>) e.getValue()) {
                    rows.add(fromStored(p.getItemType(), (Map<String, Object>) row, fromDatabase));
                }
            } else if (e.getValue() != null) {
                record.set(e.getKey(), e.getValue());
            }
        }
        record.getDataEntityState().setFromDatabase(fromDatabase);
        return record;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = value instanceof TreeMap ? new TreeMap<>() : new LinkedHashMap<>();
            ((Map<Object, Object>) value).forEach((k, v) -> map.put(k, copy(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(v -> list.add(copy(v)));
            return list;
        }
        return value;
    }
}
