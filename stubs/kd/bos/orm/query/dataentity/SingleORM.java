/* Stand-in for the host platform's plain SQL query: rows as records keyed by column label. */
package kd.bos.orm.query.dataentity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Sql;

public class SingleORM {

    /**
     * The route is ignored, so every query runs on the one Sql connection rather than on the
     * database the route names.
     */
    public static DynamicObjectCollection query(Object route, String sql, Object[] params) {
        List<Object> list = new ArrayList<>(params == null ? List.of() : List.of(params));
        DynamicObjectType rowType = new DynamicObjectType("sql");
        Sql.columns(sql, list).forEach(c -> rowType.addProperty(Metadata.property(c, "any", null, null)));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Map<String, Object> values : Sql.query(sql, list)) {
            DynamicObject row = rows.addNew();
            values.forEach(row::set);
        }
        return rows;
    }
}
