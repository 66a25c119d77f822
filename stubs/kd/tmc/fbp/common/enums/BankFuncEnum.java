/* Stand-in for the treasury framework's bank function enum: the bank-enterprise functions of an
 * account, each with its stored value and display name, and a lookup from display name to value. */
package kd.tmc.fbp.common.enums;

public enum BankFuncEnum {
    QUERY("query", "查询"),
    PAY("pay", "付款"),
    RECEIPT("receipt", "收款"),
    ECD("ecd", "电票"),
    PROXYINQUIRY("proxyinquiry", "代理查询");

    private final String value;
    private final String name;

    BankFuncEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static String getValue(String displayName) {
        for (BankFuncEnum func : values()) {
            if (func.name.equals(displayName)) {
                return func.value;
            }
        }
        return null;
    }
}
