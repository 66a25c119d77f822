/*
 * Parameter of one statistics run: the indicator item, and the time ranges that the task works out
 * and stores here for the strategy to iterate.
 */
package kd.tmc.am.business.valueindicator.dto;

import java.util.List;

import kd.tmc.am.business.valueindicator.enums.StatisticsItem;

public class StatisticsParam {

    private final StatisticsItem item;
    private List<TimeRange> timeRanges;

    public StatisticsParam(StatisticsItem item) {
        this.item = item;
    }

    public StatisticsItem getItem() {
        return item;
    }

    public List<TimeRange> getTimeRanges() {
        return timeRanges;
    }

    public void setTimeRanges(List<TimeRange> timeRanges) {
        this.timeRanges = timeRanges;
    }
}
