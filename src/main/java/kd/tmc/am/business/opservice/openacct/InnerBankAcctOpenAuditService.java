/*
 * Hooks into the audit operation for account opening bills, but only bills whose finorgtype equals
 * the clearing-house value are handled and all others pass through untouched. Before commit, those
 * bills are pushed by the pushinner operation on am_accopenbill, and an unsuccessful push aborts
 * the audit with a business exception. If the audit later fails, handlerException undoes the push.
 * It removes conversion links to generated ifm_accountacceptancebill records in a new transaction,
 * resets the bills to the open-auditing status and saves them, then deletes any target bills that
 * still exist. process is empty, so all work happens in these two callbacks.
 */
package kd.tmc.am.business.opservice.openacct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.helper.AmBotpHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankOpenStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InnerBankAcctOpenAuditService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(InnerBankAcctOpenAuditService.class);

    @Override
    public List<String> getSelector() {
        // Loads finorgtype, which beforeCommit and handlerException read to pick out the
        // clearing-house bills.
        List<String> selector = new ArrayList<>();
        selector.add("finorgtype");
        return selector;
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        DynamicObject[] innerAcctOpenDynamicObjects = Arrays.stream(dataEntities).filter(d -> Objects.equals(d.getString("finorgtype"),FinOrgTypeEnum.CLEARINGHOUSE.getValue()))
                .toArray(DynamicObject[]::new);
        if (innerAcctOpenDynamicObjects.length == 0) {
            return; // 不是内部账户开户直接返回
        }
        // The parent callback receives only the filtered bills, so bills of other organisation
        // types never reach it.
        super.beforeCommit(innerAcctOpenDynamicObjects);
        boolean result;
        try {
            // All filtered bills are pushed in one call by primary key; any exception is logged
            // and rethrown so the audit stops.
            this.operationResult = TmcOperateServiceHelper.execOperate("pushinner","am_accopenbill",
                    mapPkValues(innerAcctOpenDynamicObjects), OperateOption.create(), true);
            result = operationResult.isSuccess();
        }catch (Exception e) {
            logger.error(e);
            throw e;
        }
        // An unsuccessful push becomes a KDBizException carrying the push's messages, which
        // abandons the commit.
        if (!result) {
            KDBizException kdBizException = new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(this.operationResult));
            logger.error(kdBizException);
            throw kdBizException;
        }
    }

    /**
     * Keys come back in input order, and each primary key is cast to Long, so the entity must use
     * long keys.
     */
    private Long[] mapPkValues(DynamicObject[] dataEntities) {
        Long[] pkValues = new Long[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pkValues[i] = (Long) dataEntities[i].getPkValue();
        }
        return pkValues;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException { }

    private void rollBackData(DynamicObject[] dataEntities) {
        // 需要回滚数据状态 如果是在审核后产生科技票据则需要将单据状态回滚到提交状态
        Long[] targetBillIds = new Long[dataEntities.length];
        // The entity name is read from the first element, so every element must share one entity
        // type and the array must not be empty; handlerException guarantees at least one bill.
        String entityName = dataEntities[0].getDataEntityType().getName();
        String targetEntityName = "ifm_accountacceptancebill";
        // Link deletion runs in its own new transaction; on any exception it is marked for
        // rollback and the exception propagates.
        try (TXHandle txHandle = TX.requiresNew()){
            try {
                for (int i = 0; i < mapPkValues(dataEntities).length; i++) {
                    Long pkValue = mapPkValues(dataEntities)[i];
                    Long targetBillId = AmBotpHelper.getTargetBill(entityName, pkValue,targetEntityName);
                    // A target id of 0 means the bill produced no target, so there is no link to
                    // delete.
                    if (targetBillId != 0) {
                        AmBotpHelper.deleteBotpRation(pkValue,targetBillId);
                    }
                    targetBillIds[i] = targetBillId;
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        finally {
            // The finally block resets every bill to OPEN_AUDITING and saves it with innersave
            // even when link deletion failed, so the status rollback always happens.
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set("billstatus", BankOpenStatusEnum.OPEN_AUDITING.getValue());
            }
            TmcOperateServiceHelper.execOperate("innersave", entityName, dataEntities, OperateOption.create());
        }
        // 存在科技票据
        DynamicObjectCollection existTargetBills = QueryServiceHelper.query(targetEntityName, "id", new QFilter("id", "in", targetBillIds).toArray());
        if (EmptyUtil.isNoEmpty(existTargetBills)) {
            targetBillIds = existTargetBills.stream().map(d -> (Long) d.get("id")).toArray(Long[]::new);
            TmcOperateServiceHelper.execOperate("delete", targetEntityName, targetBillIds, OperateOption.create(), true);
        }
    }


    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        DynamicObject[] innerAcctOpenDynamicObjects = Arrays.stream(dataEntities).filter(d -> Objects.equals(d.getString("finorgtype"),FinOrgTypeEnum.CLEARINGHOUSE.getValue()))
                .toArray(DynamicObject[]::new);
        if (innerAcctOpenDynamicObjects.length == 0) {
            return; // 不是内部账户开户直接返回
        }
        super.handlerException(innerAcctOpenDynamicObjects);
        // 需要回滚数据状态 如果是在审核后产生科技票据则需要将单据状态回滚到提交状态
        rollBackData(innerAcctOpenDynamicObjects);
    }
}
