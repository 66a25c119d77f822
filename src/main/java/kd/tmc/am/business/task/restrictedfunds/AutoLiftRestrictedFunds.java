/*
 * Scheduled job that finds restricted-funds bills that are due and pushes them for automatic
 * release. It selects am_restrictedfundsmanager rows matching fixed status, business-type and
 * auto-lift filters whose estimated lift date lies in a window built from today. It keeps only the
 * bills that still need lifting and runs pushandsave on all of them in one call. Failures are only
 * logged, and the task allows rescheduling.
 */
package kd.tmc.am.business.task.restrictedfunds;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description 到期自动解除受限
 */
public class AutoLiftRestrictedFunds extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AutoLiftRestrictedFunds.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        executeMethod();
    }

    private void executeMethod() {
        logger.info("到期自动解除资金受限开始...");
        List<QFilter> qFilterList = new ArrayList<>(0);
        qFilterList.add(new QFilter("billstatus","=","C"));
        qFilterList.add(new QFilter("businesstype","=","1"));
        qFilterList.add(new QFilter("isautolift","=","1"));//是

        Date today = new Date();
        // Both bounds come from the same current time, with the flag false for the upper bound and
        // true for the lower, so only bills whose estimated lift date falls between them are
        // picked.
        qFilterList.add(new QFilter("estimatedliftdate","<=",DateUtils.getDataFormat(today, false)));
        qFilterList.add(new QFilter("estimatedliftdate",">=",DateUtils.getDataFormat(today, true)));

        DynamicObjectCollection bills = QueryServiceHelper.query("am_restrictedfundsmanager", "id,unrestrictedamt,isallrestricted,actualliftdate", qFilterList.toArray(new QFilter[]{}));
        if (null != bills && bills.size() > 0) {
            List<Long> billIds = new ArrayList<>(2);
            for (DynamicObject bill : bills){

                BigDecimal unRestrictedAmt = bill.getBigDecimal("unrestrictedamt");
                long billId= bill.getLong("id");

                boolean isAllRestricted = bill.getBoolean("isallrestricted");
                Date actualLiftDate = bill.getDate("actualliftdate");

                // A fully restricted bill with no actual lift date yet is lifted in one go. Any
                // other bill qualifies only while its unrestricted amount is above zero, so an
                // amount of 0 is skipped and 100 is kept.
                if (isAllRestricted && actualLiftDate == null){// 一次性受限解除
                    billIds.add(billId);
                }else{
                    if (unRestrictedAmt.compareTo(BigDecimal.ZERO) > 0) {
                        billIds.add(billId);
                    }
                }

            }

            OperateOption option = OperateOption.create();
            // Every qualifying id goes into a single operation call.
            OperationResult operationResult = OperationServiceHelper.executeOperate("pushandsave", "am_restrictedfundsmanager", billIds.toArray(), option);
            // A failed result is logged at info level and not thrown, so the task still ends
            // normally.
            if (!operationResult.isSuccess()) {
                logger.info(operationResult.getMessage());
            }
        }
        logger.info("到期自动解除资金受限结束...");
    }

    @Override
    public boolean isSupportReSchedule() {
        return true;
    }
}
