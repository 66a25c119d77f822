/* Stand-in for the host platform's delete service: removes records from the in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        Store.query(entity, filters).forEach(r -> pks.add(r.getPkValue()));
        Store.delete(entity, pks);
        return pks.size();
    }

    public static void delete(DynamicObjectType type, DynamicObject[] records) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject record : records) {
            pks.add(record.getPkValue());
        }
        Store.delete(type.getName(), pks);
    }
}
