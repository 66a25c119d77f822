/* Stand-in for the indicator centre's value argument: an indicator's value for a period and organisation. */
package kd.bd.gbs.core.common.args;

public class IndicatBizArgs {
    private final String indicatorCode;
    private final String period;
    private final IndicatBizOrgArgs org;
    private final String value;

    public IndicatBizArgs(String indicatorCode, String period, IndicatBizOrgArgs org, String value) {
        this.indicatorCode = indicatorCode;
        this.period = period;
        this.org = org;
        this.value = value;
    }

    public String getIndicatorCode() {
        return indicatorCode;
    }

    public String getPeriod() {
        return period;
    }

    @Override
    public String toString() {
        return indicatorCode + " " + period + " " + org + " = " + value;
    }
}
