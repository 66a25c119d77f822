/* Stand-in for the host platform's record utilities: a deep copy of a record. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class OrmUtils {

    public static Object clone(DynamicObject source, DynamicObjectType type, boolean first, boolean second) {
        return Store.fromStored(type, Store.toStored(source), false);
    }
}
