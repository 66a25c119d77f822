/*
 * Statuses of an inner account (ifm_inneracct.acctstatus) that the project writes.
 */
package kd.tmc.am.common.enums;

public enum InnerAcctStatusEnum {
    NORMAL("normal");

    private final String value;

    InnerAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
