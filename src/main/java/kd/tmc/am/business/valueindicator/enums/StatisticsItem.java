/*
 * Names each statistics item by a code and the entity its data is queried from; both items read
 * from the same entity.
 */
package kd.tmc.am.business.valueindicator.enums;

import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 统计指标项
 */
public enum StatisticsItem {
    TC_BE_ACCOUNTCOVERAGE_M("tc_be_accountcoverage_m", "bd_accountbanks"),// 覆盖情况统计_账户按月覆盖率
    TC_BE_ACCOUNTCOVERAGE_Y("tc_be_accountcoverage_y", "bd_accountbanks");// 覆盖情况统计_账户按年覆盖率


    private final String code;
    private final String entityName;

    StatisticsItem(String code, String entityName) {
        this.code = code;
        this.entityName = entityName;
    }

    public String getCode() {
        return code;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Looks up an item by a case-sensitive exact match on its code, scanning every constant; a
     * null or empty code, or one no constant has, returns null.
     */
    public static StatisticsItem getItemByCode(String code) {
        if (EmptyUtil.isEmpty(code)){
            return null;
        }
        for (StatisticsItem item : StatisticsItem.values()){
            if (code.equals(item.getCode())){
                return item;
            }
        }
        return null;
    }
}
