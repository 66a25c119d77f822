/* Stand-in for the host platform's record type: a name and its properties in declared order. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    protected final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
