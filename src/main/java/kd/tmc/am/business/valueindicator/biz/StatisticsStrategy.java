/*
 * Runs one query and one processing step for each time range stored on the parameter, and returns
 * one result per range in the same order.
 */
package kd.tmc.am.business.valueindicator.biz;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.tmc.am.business.valueindicator.dto.StatisticsParam;
import kd.tmc.am.business.valueindicator.dto.StatisticsResult;
import kd.tmc.am.business.valueindicator.dto.TimeRange;

/**
 * @description 统计策略抽象类
 */
public abstract class StatisticsStrategy {
    /** 根组织标识 */
    public static final String ROOT_ORG = "ALL";

    /**
     * Final, so subclasses can change only the query and the processing, never the loop over
     * ranges.
     */
    public final List<StatisticsResult> executeStatistics(StatisticsParam param) {
        List<StatisticsResult> results = new ArrayList<>(10);
        for (TimeRange timeRange : param.getTimeRanges()) {
            DataSet data = executeDatabaseQuery(param, timeRange);
            // The range is passed on so the result can carry it, because cleaning reads each
            // period from the result's time range.
            StatisticsResult result = processData(data, param, timeRange);
            results.add(result);
        }
        return results;
    }

    /**
     * 准备数据
     */
    protected abstract DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange);

    /**
     * 处理数据
     */
    protected abstract StatisticsResult processData(DataSet result, StatisticsParam param, TimeRange timeRange);
}
