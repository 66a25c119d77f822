/* Stand-in for the indicator centre's organisation argument: number, name, and whether it is the root. */
package kd.bd.gbs.core.common.args;

public class IndicatBizOrgArgs {
    private final String number;
    private final String name;
    private final boolean root;

    public IndicatBizOrgArgs(String number, String name, boolean root) {
        this.number = number;
        this.name = name;
        this.root = root;
    }

    @Override
    public String toString() {
        return number + " " + name + (root ? " (root)" : "");
    }
}
