/*
 * Concrete pipeline used by the scheduled job: its parameter only wraps the item, and every
 * default step is kept.
 */
package kd.tmc.am.business.valueindicator.biz;

import kd.tmc.am.business.valueindicator.dto.StatisticsParam;
import kd.tmc.am.business.valueindicator.enums.StatisticsItem;

/**
 * @description 公共逻辑
 */
public class CommStatisticsTask extends AbstractStatisticsTask{
    @Override
    public StatisticsParam createStatisticsParam(StatisticsItem item) {
        return new StatisticsParam(item);
    }
}
