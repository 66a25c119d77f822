/* Stand-in for the host platform's entry collection: the rows of an entry, all of one row type. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Appends a new row; rows that have a seq are numbered from 1. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        if (rowType.getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }
}
