/*
 * Inspection write-back after a change application is audited: collects, per source bill, the
 * accounts of change bills made from it, and writes them back (for now: logs them).
 */
package kd.tmc.am.common.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class InspectBillHelper {

    private static final Log logger = LogFactory.getLog(InspectBillHelper.class);

    /** 记录由其他单据生成的变更单的账户 (source bill id -> the change bill's account ids). */
    public static void putWriteBackInspectMap(DynamicObject changeBill, Map<Long, Set<Long>> map) {
        long sourceBillId = changeBill.getLong("sourcebillid");
        String srcBillType = changeBill.getString("srcbilltype");
        if (sourceBillId <= 0L || srcBillType == null || srcBillType.isEmpty()) {
            return;
        }
        Set<Long> acctIds = map.computeIfAbsent(sourceBillId, k -> new HashSet<>());
        for (DynamicObject row : changeBill.getDynamicObjectCollection("entryentity2")) {
            long acctId = row.getLong("e_accountbank_id");
            if (acctId != 0L) {
                acctIds.add(acctId);
            }
        }
    }

    /** 回写稽核规则：回写目标未知，仅记录日志 (the write-back target is unknown; logs only). */
    public static void applyBillWritrBackInspect(Map<Long, Set<Long>> map) {
        for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
            logger.info("inspect write-back source bill:{}, accounts:{}", entry.getKey(), entry.getValue());
        }
    }
}
