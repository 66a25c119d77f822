/* Stand-in for the host platform's entity metadata: a record type that is stored and loaded. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return new LinkedHashMap<>(properties);
    }
}
