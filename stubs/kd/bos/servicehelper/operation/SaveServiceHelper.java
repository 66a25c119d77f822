/* Stand-in for the host platform's save service: writes records to the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.save(record);
        }
        return records;
    }

    public static void update(DynamicObject[] records) {
        save(records);
    }
}
