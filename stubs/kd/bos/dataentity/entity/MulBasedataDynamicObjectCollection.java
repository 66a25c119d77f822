/* Stand-in for the host platform's multi-reference value: rows holding the referenced record under fbasedataid. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType) {
        super(rowType);
    }
}
