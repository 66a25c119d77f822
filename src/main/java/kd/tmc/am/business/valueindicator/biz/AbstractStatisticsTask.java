/*
 * Defines a fixed pipeline for one statistic item. It reads the item's pending periods from the
 * indicator service, turns each into a start/end time range, picks a strategy by item, runs it
 * once per range, pushes all indicator data in one call and then cleans the pushed periods.
 * getTimeRanges stores the ranges on the parameter that the strategy later iterates, so it must
 * run before doStatistics. A failed check, no periods or no strategy ends the run quietly, while
 * other exceptions are logged and rethrown.
 */
package kd.tmc.am.business.valueindicator.biz;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.am.business.valueindicator.dto.StatisticsParam;
import kd.tmc.am.business.valueindicator.dto.StatisticsResult;
import kd.tmc.am.business.valueindicator.dto.TimeRange;
import kd.tmc.am.business.valueindicator.enums.StatisticsItem;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractStatisticsTask {
    private static final Log LOGGER = LogFactory.getLog(AbstractStatisticsTask.class);

    /**
     * Builds the parameter passed to execute. The item it carries selects the period source, the
     * strategy and the code used in logs and service calls.
     */
    public abstract StatisticsParam createStatisticsParam(StatisticsItem item);

    /**
     * 标准执行流程
     *
     * @param param
     */
    public final void execute(StatisticsParam param) {
        long startTime = System.currentTimeMillis();
        StatisticsItem item = param.getItem();
        try {
            LOGGER.info("[StatisticsTask]开始执行统计任务[{}]", item.getCode());
            // 1. 参数预校验
            if (!preCheck(param)) return;

            // 2. 创建时间维度
            List<TimeRange> timeRanges = getTimeRanges(param);
            LOGGER.info("[StatisticsTask]需要统计的时间范围：{}", JSON.toJSONString(timeRanges));
            // With no pending period there is nothing to query or push. Returning here also skips
            // the completion log.
            if (timeRanges.isEmpty()) return;

            // 3. 创建统计策略
            StatisticsStrategy strategy = createStatisticsStrategy(param);
            // An item with no strategy in the factory stops here with no push and no error.
            if (strategy == null) return;

            // 4. 执行统计
            List<StatisticsResult> results = doStatistics(param, strategy);

            // 5. 推送统计数据
            pushStatisticsByItem(item, results);
        } catch (Exception e) {
            LOGGER.error("[StatisticsTask]统计任务[" + item.getCode() + "]执行失败", e);
            // Rethrowing lets the caller see the failure. ValueIndicatorStatTask relies on it to
            // keep its schedules enabled.
            throw e;
        }
        LOGGER.info("[StatisticsTask]统计任务[{}]完成，耗时：{}", item.getCode(), System.currentTimeMillis() - startTime);
    }

    /**
     * 执行统计
     *
     * @param param
     * @param strategy
     * @return
     */
    protected List<StatisticsResult> doStatistics(StatisticsParam param, StatisticsStrategy strategy) {
        return strategy.executeStatistics(param);
    }

    /**
     * 推送统计数据，成功后清除已统计的时间范围
     *
     * @param item    统计指标
     * @param results 统计结果列表
     */
    protected void pushStatisticsByItem(StatisticsItem item, List<StatisticsResult> results) {
        // With no results, nothing is pushed and no period is cleaned.
        if (results == null || results.isEmpty()) return;

        //推送指标
        List<IndicatBizArgs> indicatorData = new ArrayList<>(10);
        for (StatisticsResult result : results) {
            // Indicator entries from all time ranges are merged so the service gets a single push
            // call.
            indicatorData.addAll(result.getIndicateBizList());
        }
        boolean pushResult = IndicatBizServiceHelper.pushIndicatData(indicatorData);
        if (pushResult) {
            //清除指定数据
            Map<String, String[]> cleanIndicatePeriodRange = getCleanIndicatePeriodRange(results);

            LOGGER.info("[StatisticsTask]统计任务[{}]数据推送成功，共{}个时间维度数据，值为：{}", item.getCode(), EmptyUtil.isNoEmpty(results) ? results.size() : 0, SerializationUtils.toJsonString(cleanIndicatePeriodRange));

            // Cleaning runs only after a successful push, so a period is cleared only once its
            // data was pushed.
            boolean cleanResult = IndicatBizServiceHelper.cleanIndicatPeriodRange(cleanIndicatePeriodRange);
            if (!cleanResult) {
                throw new KDBizException("[StatisticsTask][" + item.getCode() + "]cleanIndicatPeriodRange error");
            }
        } else {
            // Both service failures throw, and execute logs the exception and rethrows it.
            throw new KDBizException("[StatisticsTask][" + item.getCode() + "]pushIndicatData error");
        }
    }

    private Map<String, String[]> getCleanIndicatePeriodRange(List<StatisticsResult> results) {
        // Groups results by item code and collects each result's period string. For example, two
        // results of one item with periods A and B give code -> [A, B].
        return results.stream().collect(Collectors.groupingBy(res -> res.getStatisticsItem().getCode(), Collectors.mapping(res -> res.getTimeRange().getPeriod(), Collectors.collectingAndThen(Collectors.toList(), list -> list.toArray(new String[0])))));
    }

    //-- 准备阶段方法 --------------------------------------------

    /**
     * 参数预校验
     *
     * @param param
     */
    protected boolean preCheck(StatisticsParam param) {
        // The default accepts every parameter. A subclass that returns false makes execute stop
        // before any service call.
        return true;
    }

    /**
     * 创建统计策略
     *
     * @param param
     * @return
     */
    protected StatisticsStrategy createStatisticsStrategy(StatisticsParam param) {
        // May return null, which execute treats as nothing to do.
        return StatisticsStrategyFactory.getStrategy(param.getItem());
    }

    /**
     * 获取统计时间
     *
     * @param param
     * @return
     */
    protected List<TimeRange> getTimeRanges(StatisticsParam param) {
        List<TimeRange> timeRanges = new ArrayList<>(10);

        String itemCode = param.getItem().getCode();
        Map<String, String[]> indicatePeriodRange = IndicatBizServiceHelper.getIndicatPeriodRange(new String[]{itemCode});

        if (indicatePeriodRange != null && indicatePeriodRange.containsKey(itemCode)) {
            String[] periods = indicatePeriodRange.get(itemCode);
            if (EmptyUtil.isNoEmpty(periods)) {
                // Blank periods are skipped. A period that splits into neither one nor two parts
                // yields null and is dropped.
                Arrays.stream(periods).filter(EmptyUtil::isNoEmpty).forEach(period -> {
                    TimeRange timeRange = createTimeRange(period);
                    if (timeRange != null) timeRanges.add(timeRange);
                });
            }
        }
        // executeStatistics loops over the ranges stored here.
        param.setTimeRanges(timeRanges);
        return timeRanges;
    }

    private TimeRange createTimeRange(String period) {
        // A period in YYYY-MM form is read as a month, and one in YYYY form as a year. A
        // non-numeric part makes parseInt throw, which fails the whole item.
        String[] dateNum = period.split("-");

        TimeRange timeRange = null;
        if (dateNum.length == 2) {
            timeRange = createMonthRange(Integer.parseInt(dateNum[0]), Integer.parseInt(dateNum[1]));
        } else if (dateNum.length == 1) {
            timeRange = createYearRange(Integer.parseInt(dateNum[0]));
        }
        // The period string is kept unchanged, so cleaning sends back exactly the value the
        // service returned.
        if (timeRange != null) timeRange.setPeriod(period);
        return timeRange;
    }

    private TimeRange createMonthRange(int year, int month) {
        LocalDateTime startTime = LocalDate.of(year, month, 1).atStartOfDay();
        // The range runs from the first day at midnight to the month's last day at 23:59:59 in the
        // system default zone. A month outside 1-12 makes LocalDate.of throw.
        LocalDateTime endTime = LocalDate.of(year, month, 1).with(TemporalAdjusters.lastDayOfMonth()).atTime(23, 59, 59);
        TimeRange range = new TimeRange();
        range.setStartTime(Date.from(startTime.atZone(ZoneId.systemDefault()).toInstant()));
        range.setEndTime(Date.from(endTime.atZone(ZoneId.systemDefault()).toInstant()));
        return range;
    }

    private TimeRange createYearRange(int year) {
        LocalDateTime startTime = LocalDateTime.of(year, 1, 1, 0, 0, 0);
        LocalDateTime endTime;
        // For the current year the range ends at the end of the current month instead of December
        // 31, so the yearly figure covers the year to date.
        if (year == Year.now().getValue()) {
            endTime = LocalDate.now().with(TemporalAdjusters.lastDayOfMonth()).atTime(23, 59, 59);
        } else {
            endTime = LocalDate.of(year, 12, 31).atTime(23, 59, 59);
        }
        TimeRange range = new TimeRange();
        range.setStartTime(Date.from(startTime.atZone(ZoneId.systemDefault()).toInstant()));
        range.setEndTime(Date.from(endTime.atZone(ZoneId.systemDefault()).toInstant()));
        return range;
    }
}
