/*
 * BOTP links between a source bill and the target bills generated from it (botp_link records):
 * finds the target of a source bill and removes a link.
 */
package kd.tmc.am.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class AmBotpHelper {

    private static final String BOTP_LINK = "botp_link";

    /** 下游单据id，没有时为 0 (target bill id, 0L when there is no link; never null). */
    public static Long getTargetBill(String srcEntity, Long srcBillId, String targetEntity) {
        DynamicObject link = QueryServiceHelper.queryOne(BOTP_LINK, "targetbillid", new QFilter[]{
                new QFilter("srcentity", "=", srcEntity),
                new QFilter("srcbillid", "=", srcBillId),
                new QFilter("targetentity", "=", targetEntity)});
        return link == null ? Long.valueOf(0L) : Long.valueOf(link.getLong("targetbillid"));
    }

    /** 删除上下游关联关系 (remove the links between the two bills). */
    public static void deleteBotpRation(Long srcBillId, Long targetBillId) {
        DeleteServiceHelper.delete(BOTP_LINK, new QFilter[]{
                new QFilter("srcbillid", "=", srcBillId),
                new QFilter("targetbillid", "=", targetBillId)});
    }
}
