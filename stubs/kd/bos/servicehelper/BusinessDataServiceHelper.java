/*
 * Stand-in for the host platform's record loading service, over the in-memory store. Selectors are
 * taken loosely: a loaded record carries all its fields. "FromCache" forms load the same way.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Store.query(entity, filters).toArray(new DynamicObject[0]);
    }

    /** The stored records of these keys; keys with no record are left out. */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = Store.load(type.getName(), pk);
            if (record != null) {
                list.add(record);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : Store.query(entity, filters)) {
            map.put(record.getPkValue(), record);
        }
        return map;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = Store.query(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }
}
