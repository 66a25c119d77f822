/*
 * Handles deletion of bank account records. In process, each account connected to the bank
 * interface has its flag cleared and is sent to BankServiceHelper.syncAccount with delete set to
 * true, and then InventoryGoodsAssociateHelper releases all associations of the batch. In
 * afterProcess, the electronic ticket direct-connection sync service is dispatched with the
 * "delete" action. Every am_proxyinquiryaccount record whose bankacct points at one of the deleted
 * ids is then loaded and deleted.
 */
package kd.tmc.am.business.opservice.bankacct;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.am.common.helper.InventoryGoodsAssociateHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.service.servicehlper.BankServiceHelper;

/**
 * @Description: 删除银行账户服务
 */
public class BankAcctDeletService  extends AbstractTmcBizOppService {

    /**
     * Adds the fields that process and afterProcess read from the entities, such as
     * issetbankinterface, to the base selector.
     */
    @Override
     public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("issetbankinterface");
        selector.add("defaultcurrency");
        selector.add("bank");
        selector.add("acctname");
        selector.add("bankaccountnumber");
        selector.add("bebankfunc");
        selector.add("additionalproperty");
        selector.add("iselecpayment");
        selector.add("elecpaymenttype");
        selector.add("elecpaymentlevel");
        selector.add("netbankgrantentity.goods");
        selector.add("entrysignetentity.signetnumber");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 已对接网银的账户，同步删除网银账户
        for (DynamicObject bankAcct : dataEntities) {
            boolean isSetBankInterface = bankAcct.getBoolean("issetbankinterface");
            if(isSetBankInterface){
                // The flag is cleared on the entity itself before it is handed to syncAccount, so
                // the record sent with the delete request no longer shows as connected.
                bankAcct.set("issetbankinterface", "0");
                BankServiceHelper.syncAccount(bankAcct, true);
            }
        }

        // 解除所有关联数据
        InventoryGoodsAssociateHelper.clearAssociate(dataEntities);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);

        // 电子票据直连配置删除同步
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "EleTicDirConSetSyncService", "eleTicDirConSetSync",
                new Object[]{dataEntities, "delete"});

        // 代理查询账户（am_proxyinquiryaccount）自动删除关联数据
        List<Object> accountIds = Arrays.stream(dataEntities).map(e-> e.getPkValue()).collect(Collectors.toList());
        DynamicObject[] proxyAcctDc = BusinessDataServiceHelper.load("am_proxyinquiryaccount", "org,bankacct,currency,proxyinquiryaccount,status,enable,issync,syndate",
                new QFilter[]{new QFilter("bankacct", "in", accountIds)});
        // The non-empty check guards proxyAcctDc[0]. All loaded rows come from one entity, so the
        // first row's type serves for the whole delete.
        if(EmptyUtil.isNoEmpty(proxyAcctDc)){
            DeleteServiceHelper.delete(proxyAcctDc[0].getDynamicObjectType(),proxyAcctDc);
        }

    }


}
