/*
 * Maps an item to its statistics strategy. Both account coverage items share the bank interface
 * strategy, and any other item gets null.
 */
package kd.tmc.am.business.valueindicator.biz;

import kd.tmc.am.business.valueindicator.enums.StatisticsItem;
import kd.tmc.am.business.valueindicator.strategy.BankInterfaceOpenRateDataStrategy;

/**
 * @description 统计策略工厂
 */
public class StatisticsStrategyFactory {

    public static StatisticsStrategy getStrategy(StatisticsItem item) {
        StatisticsStrategy strategy = null;
        switch (item) {
            case TC_BE_ACCOUNTCOVERAGE_M:
            case TC_BE_ACCOUNTCOVERAGE_Y:
                // A new instance is created on every call, so the two items never share a strategy
                // object.
                strategy = new BankInterfaceOpenRateDataStrategy();
                break;
        }
        return strategy;
    }
}
