/*
 * Holds the outcome of one statistics run: the indicator item, the period covered, and the list of
 * indicator values it produced. The constructor stamps the creation moment as the statistics time.
 * All fields can be replaced later through the setters. The list reference is stored as given, so
 * the caller and this object share the same list.
 */
package kd.tmc.am.business.valueindicator.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.tmc.am.business.valueindicator.enums.StatisticsItem;

/**
 * 统计结果实体
 */
public class StatisticsResult  implements Serializable {

    private static final long serialVersionUID = 8296867086590026047L;
    // 指标项
    protected StatisticsItem statisticsItem;
    // 统计时间
    protected Date statisticsTime;
    // 统计数据期间
    protected TimeRange timeRange;

    // 指标业务数据集合
    private List<IndicatBizArgs> indicateBizList;

    public StatisticsResult(StatisticsItem statisticsItem, TimeRange timeRange, List<IndicatBizArgs> indicateBizList) {
        this.statisticsItem = statisticsItem;
        this.timeRange = timeRange;
        // The statistics time is when this object is built, not any bound of timeRange; callers
        // that need another moment must call setStatisticsTime.
        this.statisticsTime = new Date();
        this.indicateBizList = indicateBizList;
    }

    public StatisticsItem getStatisticsItem() {
        return statisticsItem;
    }

    public void setStatisticsItem(StatisticsItem statisticsItem) {
        this.statisticsItem = statisticsItem;
    }

    public Date getStatisticsTime() {
        return statisticsTime;
    }

    public void setStatisticsTime(Date statisticsTime) {
        this.statisticsTime = statisticsTime;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public List<IndicatBizArgs> getIndicateBizList() {
        return indicateBizList;
    }

    public void setIndicateBizList(List<IndicatBizArgs> indicateBizList) {
        this.indicateBizList = indicateBizList;
    }
}
