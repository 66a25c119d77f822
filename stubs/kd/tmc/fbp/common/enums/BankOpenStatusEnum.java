/* Stand-in for the treasury framework's account-opening status enum: the open bill status the
 * project writes. */
package kd.tmc.fbp.common.enums;

public enum BankOpenStatusEnum {
    OPEN_AUDITING("B");

    private final String value;

    BankOpenStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
