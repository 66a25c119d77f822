/*
 * Reverses the submission of an account-close bill. process reloads the bank accounts the bills
 * reference, sets them back to normal status, saves them, and restores their links to inventory
 * goods and hold-goods records. afterProcess then handles bills whose account belongs to a
 * clearing house and has an account number. For each one, it finds the ifm_accountacceptancebill
 * produced from the bill through BOTP, removes that BOTP link and deletes the acceptance bill.
 * Last, it sets the related inner accounts back to normal status.
 */
package kd.tmc.am.business.opservice.closeacct;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.enums.InnerAcctStatusEnum;
import kd.tmc.am.common.helper.AccountBankHelper;
import kd.tmc.am.common.helper.AmBotpHelper;
import kd.tmc.am.common.helper.InventoryGoodsAssociateHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BankAcctCloseUnsubmitService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(BankAcctCloseUnsubmitService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("accountbank");
        selector.add("acctstatus");
        selector.add(String.join(".","accountbank","finorgtype"));
        selector.add(String.join(".","accountbank","bankaccountnumber"));
        selector.add(String.join(".","accountbank","inneracct"));
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        // Every bill is expected to reference an account bank. The ids go into a set, so an
        // account referenced by several bills is loaded and saved only once.
        Set<Long> bankAcctIds = Arrays.stream(dataEntities).map(d->d.getDynamicObject("accountbank").getLong("id")).collect(Collectors.toSet());
        String acctSelector = String.join(",","id","acctstatus","bankaccountnumber","netbankgrantentity.goods","entrysignetentity.signetnumber");
        // Only the listed fields are loaded, so these account objects carry status, account
        // number, net-bank goods and signet entries and nothing more.
        Map<Object, DynamicObject> bankAcctMap
                = BusinessDataServiceHelper.loadFromCache("am_accountbank", acctSelector,
                        new QFilter[]{new QFilter("id", "in",bankAcctIds)});
        Collection<DynamicObject> bankAccts = bankAcctMap.values();
        DynamicObject[] bankAcctArray = bankAccts.toArray(new DynamicObject[0]);
        for (DynamicObject bankAcct : bankAccts) {
            bankAcct.set("acctstatus", BankAcctStatusEnum.NORMAL.getValue());
        }
        // The status is saved before the link helpers run, and those helpers receive this same
        // array of saved accounts.
        SaveServiceHelper.save(bankAcctArray);
        //反审核时重新关联的存货单据
        InventoryGoodsAssociateHelper.writeBackAssociate(bankAcctArray);
		InventoryGoodsAssociateHelper.writeBackHoldGoodsInfoAssociate(bankAcctArray);
    }
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // The entity name comes from the first bill, so the batch is assumed to be of one entity
        // type and not empty.
        String entityName=dataEntities[0].getDataEntityType().getName();
        String targetEntityName="ifm_accountacceptancebill";
        Set<Long> ifmBillId=new HashSet<>(10);
        for (DynamicObject dyObj:dataEntities) {
            DynamicObject acctBankDy = dyObj.getDynamicObject("accountbank");
            if (EmptyUtil.isNoEmpty(acctBankDy)) {
                String finOrgType = acctBankDy.getString("finorgtype");
                // Only clearing-house accounts with a non-empty account number are looked up for a
                // downstream acceptance bill; every other bill is skipped here.
                if (FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(finOrgType)) {
                    String bankAccountNumber = acctBankDy.getString("bankaccountnumber");
                    if (EmptyUtil.isNoEmpty(bankAccountNumber)) {
                        Long pkValue =(Long)dyObj.getPkValue();
                        Long targetBillId=AmBotpHelper.getTargetBill(entityName,pkValue,targetEntityName);
                        logger.info("BankAcctCloseUnsubmitService afterProcess entityName:{}, pkValue:{},targetEntityName:{},targetBillId:{}",entityName,pkValue,targetEntityName,targetBillId);
                        // A target id of 0 means no acceptance bill is linked, so nothing is
                        // unlinked or collected. Otherwise the BOTP link is removed and the id is
                        // kept for deletion.
                        if(targetBillId!=0){
                            AmBotpHelper.deleteBotpRation(pkValue,targetBillId);
                            ifmBillId.add(targetBillId);
                        }
                    }
                }
            }
        }
        // The collected acceptance bills are deleted in one call after the loop, even when the set
        // is empty.
        AccountBankHelper.deleteIfmInnerBill(ifmBillId);

        //内部户状态变更为正常
        AccountBankHelper.updateInnerAcctStatus(dataEntities, InnerAcctStatusEnum.NORMAL.getValue());
    }
}
