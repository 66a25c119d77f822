/* Stand-in for the treasury framework's bill status enum: saved, submitted and audited. */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    HANDLE("A"),
    BEING("B"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
