/* Stand-in for the treasury framework's application enum: the application id of account
 * management. */
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    AM("am");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
