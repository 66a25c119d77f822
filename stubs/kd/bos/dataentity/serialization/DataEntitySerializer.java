/*
 * Stand-in for the host platform's record serializer: a {"data":[...]} JSON array becomes a record
 * of the type, the array's items going to the type's properties by position (nulls are left unset).
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;

public class DataEntitySerializer {

    public static Object deSerializerFromString(String json, MainEntityType type) {
        JSONArray data = JSON.parseObject(json).getJSONArray("data");
        DataEntityPropertyCollection properties = type.getProperties();
        DynamicObject record = new DynamicObject(type);
        for (int i = 0; i < data.size() && i < properties.size(); i++) {
            IDataEntityProperty p = properties.get(i);
            if (data.get(i) != null) {
                record.set(p.getName(), data.get(i));
            }
        }
        return record;
    }
}
