/* Stand-in for the treasury framework's application parameter enum: the keys of the account
 * management parameters the project reads. */
package kd.tmc.fbp.common.enums;

public enum TmcParamEnum {
    AM001("am001"),
    AM003("am003");

    private final String value;

    TmcParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
