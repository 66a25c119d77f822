/*
 * Closes bank accounts in two stages. process first clears the accounts' links to inventory goods
 * and hold-goods records. It then copies the close reason and close date from the operation
 * variables, marks each account closed, and may sync the closure to the bank interface. Finally it
 * saves the whole batch. afterProcess runs after that save: it reloads the accounts, asks a cdm
 * service to drop their electronic-receipt signing assignments, and deletes the proxy inquiry
 * accounts tied to them.
 */
package kd.tmc.am.business.opservice.closeacct;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.helper.InventoryGoodsAssociateHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.service.servicehlper.BankServiceHelper;

/**
 * 银行账户 - 销户
 */
public class BankAcctCloseService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("accountbank");
        selector.add("acctstatus");
        selector.add("closereason");
        selector.add("closedate");
        selector.add("issetbankinterface");
        selector.add("netbankgrantentity.goods");
        selector.add("entrysignetentity.signetnumber");
        selector.add("bankaccountnumber");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //关闭则清空关联的存货单据
        InventoryGoodsAssociateHelper.clearAssociate(dataEntities);
		InventoryGoodsAssociateHelper.clearHoldGoodsInfoAssociate(dataEntities);
        for (DynamicObject bankAcct : dataEntities) {
            // The operation variables are one map for the whole operation, so every account in the
            // batch gets the same reason and date; an empty or missing value leaves that field as
            // it was.
            Map<String, String> param = this.getOperationVariable();
            if (!EmptyUtil.isEmpty(param)) {
                String reason = param.get("closereason");
                String closeDate = param.get("closedate");
                if (!EmptyUtil.isEmpty(reason)) {
                    bankAcct.set("closereason", reason);
                }
                if (!EmptyUtil.isEmpty(closeDate)) {
                    // The variable has to match the pattern "yyyy-MM-dd HH:mm:ss" exactly, because
                    // it is parsed with that pattern.
                    bankAcct.set("closedate", DateUtils.stringToDate(closeDate, "yyyy-MM-dd HH:mm:ss"));
                }
            }
            // 是选择的账号直接置状态为已销户
            bankAcct.set("acctstatus", BankAcctStatusEnum.CLOSED.getValue());
            // 银行接口是否能同步状态，是 反写账户状态
            boolean isSetBankInterface = bankAcct.getBoolean("issetbankinterface");
            // 查询数据库的最新数据中获取 inneracct (还没保存)
            DynamicObject info = TmcDataServiceHelper.loadSingle(bankAcct.getPkValue(), "bd_accountbanks");
            // The sync runs only when the account has no inner account and the interface flag is
            // set. In that case the flag is cleared to "0" on the entity to be saved, and the sync
            // gets the loaded record, not bankAcct.
            if (info.getDynamicObject("inneracct") == null && isSetBankInterface) {
                bankAcct.set("issetbankinterface", "0");
                //反向同步为已销户
                BankServiceHelper.syncAccount(info, true);
            }
        }
        // One save stores the status, reason, date and cleared flag for every account;
        // afterProcess depends on this save having run.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {

        super.afterProcess(dataEntities);
        // 收款工作台-电子回单签约采集分配账号回写(消除账号与签约关系)
        Object[] pkValues = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        // The accounts are reloaded as "am_accountbank" after the save, so the cdm service
        // receives the saved state with the "delete" action.
        DynamicObject[] bankAccts = TmcDataServiceHelper.load(pkValues, EntityMetadataCache.getDataEntityType("am_accountbank"));
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "EleTicDirConSetSyncService", "eleTicDirConSetSync", new Object[]{bankAccts, "delete"});
        // 删除账号关联的代理询证账户
        List<Object> accountIds = Arrays.stream(bankAccts).map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Deletes every proxy inquiry account whose bankacct is in the reloaded id list; no other
        // accounts are touched.
        DeleteServiceHelper.delete("am_proxyinquiryaccount", new QFilter[]{new QFilter("bankacct", "in", accountIds)});
    }
}
