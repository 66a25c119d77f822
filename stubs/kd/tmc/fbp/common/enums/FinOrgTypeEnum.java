/* Stand-in for the treasury framework's financial institution type enum: finance company and
 * clearing house, with stored value and display name. */
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {
    FINCOMP("1", "财务公司"),
    CLEARINGHOUSE("2", "结算中心");

    private final String value;
    private final String name;

    FinOrgTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
