/*
 * Statuses of an account-opening bill (am_accopenbill) that the validators look for: together A, B,
 * H and R are the bills still awaiting opening, being opened or failed to open.
 */
package kd.tmc.am.common.enums;

public enum OpenAcctBillStatusEnum {
    A("A"),
    B("B"),
    H("H"),
    R("R");

    private final String value;

    OpenAcctBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
