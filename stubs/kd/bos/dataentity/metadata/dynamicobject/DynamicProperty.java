/*
 * Stand-in for the host platform's field metadata. The kind says how values are held: text, combo,
 * boolean, integer, long, decimal, amount, date, ref (one record of refEntity), mulref (rows whose
 * fbasedataid is a record of refEntity) or entry (rows of itemType). Subclasses in
 * kd.bos.entity.property only mark the kind, so instanceof dispatch works.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String kind;
    private String displayName;
    private String refEntity;
    private DynamicObjectType itemType;

    public void init(String name, String kind, String displayName, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.displayName = displayName == null ? name : displayName;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isCollection() {
        return "mulref".equals(kind) || "entry".equals(kind);
    }
}
