/*
 * Runs as a scheduled job that computes and pushes the monthly and yearly account coverage
 * statistics, one item after the other. Each item gets a fresh CommStatisticsTask, which builds a
 * parameter from the item and then runs the shared pipeline. A failure is logged and does not stop
 * the next item. Only when every item succeeds are the indicator schedules for all listed codes
 * disabled.
 */
package kd.tmc.am.business.valueindicator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.am.business.valueindicator.biz.CommStatisticsTask;
import kd.tmc.am.business.valueindicator.dto.StatisticsParam;
import kd.tmc.am.business.valueindicator.enums.StatisticsItem;

public class ValueIndicatorStatTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(ValueIndicatorStatTask.class);
    /**
     * Items run in this order. The same list also supplies the codes passed to disableSchedule, so
     * any item added here is disabled there too.
     */
    private static final List<StatisticsItem> ITEMS = Arrays.asList(StatisticsItem.TC_BE_ACCOUNTCOVERAGE_M,
            StatisticsItem.TC_BE_ACCOUNTCOVERAGE_Y
    );

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        LOGGER.info("[ValueIndicatorStatTask]begin");
        boolean allSuccess = true;
        for (StatisticsItem item : ITEMS) {
            try {
                CommStatisticsTask task = new CommStatisticsTask();
                StatisticsParam param = task.createStatisticsParam(item);
                task.execute(param);
            } catch (Exception e) {
                // Any exception, including the one execute logs and rethrows, clears the flag so
                // that no schedule is disabled in this run.
                allSuccess = false;
                LOGGER.error("[ValueIndicatorStatTask]" + item.getCode() + "统计执行失败", e);
            }
        }
        //都执行成功后，禁用指标调度计划
        if (allSuccess) {
            boolean disableResult = IndicatBizServiceHelper.disableSchedule(ITEMS.stream().map(StatisticsItem::getCode).toArray(String[]::new));
            // A false result is only logged, and the job still ends normally.
            if (!disableResult) {
                LOGGER.error("禁用指标调度计划失败!");
            }
        }
        LOGGER.info("[ValueIndicatorStatTask]end");
    }
}
