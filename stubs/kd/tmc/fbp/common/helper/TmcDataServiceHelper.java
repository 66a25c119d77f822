/* Stand-in for the treasury framework's data helper, over the host's loading service. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        // The selectFields argument is ignored in this stub, so the whole record is loaded by pk
        // and entity; the platform's helper loads only the named fields.
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectFields, filters);
    }

    /** A new value for the record's multi-reference field, one row per item. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject record, String property, DynamicObject[] items) {
        DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                record.getDynamicObjectCollection(property).getDynamicObjectType());
        for (DynamicObject item : items) {
            rows.addNew().set("fbasedataid", item);
        }
        return rows;
    }
}
