/* Stand-in for the treasury framework's bank account status enum: the acctstatus values the
 * project writes and compares (other statuses appear as literals such as "freeze", "closing"). */
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    NORMAL("normal"),
    CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
