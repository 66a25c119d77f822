/*
 * Prepares bank account records for saving and keeps related data in step. For each account it
 * copies bankaccountnumber into number, derives ismulcurrency, and compares the record with its
 * stored version to decide whether it must be uploaded to or removed from the bank interface. It
 * also clears the default receiving or paying flag on the company's other open accounts. Proxy
 * inquiry accounts are then rebuilt in the save's transaction, and the collected deletions are
 * synced before the uploads. beforeCommit clears each company's account cache and fails the save
 * if the electronic ticket sync reports an error.
 */
package kd.tmc.am.business.opservice.bankacct;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.service.servicehlper.BankServiceHelper;

/**
 * @Description: 保存银行账户服务
 */
public class BankAcctSaveService  extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(BankAcctSaveService.class);

    /**
     * 是否同步网银
     */
    private boolean isSyncUp = false;
    /**
     * 账号是否修改
     */
    private boolean isAcctNoChange = false;
    /**
     * 是否删除网银
     */
    private boolean isSyncDel = false;
    /**
     * 保存前的数据
     */
    private DynamicObject oldInfo = null;

    /**
     * Adds the account fields that process and beforeCommit read to the base selector.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("company");
        selector.add("opendate");
        selector.add("finorgtype");
        selector.add("bank");
        selector.add("currency");
        selector.add("defaultcurrency");
        selector.add("org");
        selector.add("bankaccountnumber");
        selector.add("ismulcurrency");
        selector.add("creator");
        selector.add("acctstyle");
        selector.add("acctname");
        selector.add("bebankfunc");
        selector.add("bankinterface");
        selector.add("issetbankinterface");
        selector.add("acctstatus");
        selector.add("additionalproperty");
        selector.add("englishname");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> syncUpLs = new ArrayList<>();
        List<DynamicObject> syncDelLs = new ArrayList<>();
        for (DynamicObject bankAcct : dataEntities) {
            // The record number always mirrors the bank account number.
            bankAcct.set("number", bankAcct.get("bankaccountnumber"));

            // 是否多币种
            DynamicObjectCollection currencys = bankAcct.getDynamicObjectCollection("currency");
            // An empty or single-entry currency collection marks the account as single-currency;
            // two or more entries, for example CNY and USD, give "1".
            if(EmptyUtil.isEmpty(currencys) || currencys.size() == 1){
                bankAcct.set("ismulcurrency","0");
            }else {
                bankAcct.set("ismulcurrency","1");
            }

            // 判断是否同步网银：
            // 同步网银的条件：新增或修改已对接账户、由未对接变为对接
            // 删除网银的条件：取消对接、由正常变为销户状态
            Object pkValue = bankAcct.getPkValue();
            boolean isSetBankInterface = bankAcct.getBoolean("issetbankinterface");
            // getFromDatabase is false for a record that has not yet been saved, which selects the
            // new-account branch below.
            boolean isFromDB = bankAcct.getDataEntityState().getFromDatabase();
            if(!isFromDB){// 新增状态
                // Only on a new account are org and createorg both copied from company; an
                // existing account keeps the org it already has.
                bankAcct.set("org",bankAcct.get("company"));// 账户所属组织 在 新增可以被修改
                bankAcct.set("createorg", bankAcct.get("company"));
                if(isSetBankInterface){
                    isSyncUp = true;
                }
            }else {
                // The stored version of the account is the baseline for every comparison below. It
                // is also the record queued for deletion when the account number changes.
                oldInfo = BusinessDataServiceHelper.loadSingleFromCache(pkValue,"bd_accountbanks");
                // The decision works as follows. Not connected before and connected now means
                // upload. Connected before and not now means delete. Connected both times means
                // delete only on a NORMAL to CLOSED status change and upload in every other case,
                // because both remaining branches set isSyncUp.
                if(!oldInfo.getBoolean("issetbankinterface")){
                    if (isSetBankInterface) {
                        isSyncUp = true;
                    }
                }else {
                    if(!isSetBankInterface){
                        isSyncDel = true;
                        // Disconnecting also blanks the bank function and interface fields on the
                        // saved record.
                        bankAcct.set("bebankfunc","");
                        bankAcct.set("bankinterface","");
                    }else {
                        if(BankAcctStatusEnum.NORMAL.getValue().equals(oldInfo.getString("acctstatus"))
                                && BankAcctStatusEnum.CLOSED.getValue().equals(bankAcct.getString("acctstatus"))){
                            isSyncDel = true;
                        }else if(BankAcctStatusEnum.CLOSED.getValue().equals(oldInfo.getString("acctstatus"))
                                && BankAcctStatusEnum.NORMAL.getValue().equals(bankAcct.getString("acctstatus"))){
                            isSyncUp = true;
                        }else {
                            isSyncUp = true;
                        }

                        // The number is checked only when the account stays connected. A changed
                        // number later puts oldInfo on the delete list ahead of the upload of the
                        // current record.
                        if(!oldInfo.getString("bankaccountnumber").equals(bankAcct.getString("bankaccountnumber"))){
                            isAcctNoChange = true;
                        }
                    }
                }
            }

            // 处理默认
            // 如果公司下已经存在一个默认收款账户，则取消默认收款账户的勾选
            if(bankAcct.getBoolean("isdefaultrec")){
                // Other open accounts of the same company that are flagged as default receiving
                // are loaded, excluding this one by id. They are unflagged and saved at once,
                // which leaves this account as the company's only open default receiving account.
                DynamicObject[] bankAcctRecs = BusinessDataServiceHelper.load("bd_accountbanks","company,isdefaultpay,isdefaultrec,bankaccountnumber",new QFilter[]{
                        new QFilter("id", "!=",bankAcct.getPkValue()),
                        new QFilter("company", "=",bankAcct.getDynamicObject("company").getPkValue()),
                        new QFilter("isdefaultrec", "=",Boolean.TRUE),
                        new QFilter("acctstatus","!=", "closed")
                });
                if(!ArrayUtils.isEmpty(bankAcctRecs)){
                    Arrays.stream(bankAcctRecs).forEach(bankAcctRec ->{
                        bankAcctRec.set("isdefaultrec",Boolean.FALSE);
                    });
                    SaveServiceHelper.save(bankAcctRecs);
                }
            }

            // 如果公司下已经存在一个默认付款账户，则取消默认付款账户的勾选
            if(bankAcct.getBoolean("isdefaultpay")){
                // The same rule applies to the default paying flag.
                DynamicObject[] bankAcctPays = BusinessDataServiceHelper.load("bd_accountbanks","company,isdefaultpay,isdefaultrec,bankaccountnumber",new QFilter[]{
                        new QFilter("id","!=",bankAcct.getPkValue()),
                        new QFilter("company","=",bankAcct.getDynamicObject("company").getPkValue()),
                        new QFilter("isdefaultpay","=",Boolean.TRUE),
                        new QFilter("acctstatus","!=", "closed")
                });

                if(!ArrayUtils.isEmpty(bankAcctPays)){
                    Arrays.stream(bankAcctPays).forEach(bankAcctPay ->{
                        bankAcctPay.set("isdefaultpay",Boolean.FALSE);
                    });

                    SaveServiceHelper.save(bankAcctPays);
                }
            }

            // 处理网银同步的数量：传统企业银行账户
            if(bankAcct.getDynamicObject("inneracct") == null){
                if(isSyncUp){
                    // oldInfo still carries the previous account number, so that record is queued
                    // for deletion while the current one is queued for upload.
                    if(isAcctNoChange){// 修改账号，先删除再同步
                        syncDelLs.add(oldInfo);
                    }
                    syncUpLs.add(bankAcct);
                }else if(isSyncDel){
                    syncDelLs.add(bankAcct);
                }
            }

            // 恢复默认值
            isSyncUp = false;
            // The flags are instance fields shared by all iterations, and resetting them here
            // keeps one account's decision from carrying over to the next. oldInfo is not reset,
            // but it is only queued after isAcctNoChange was set in the stored-record branch.
            isAcctNoChange = false;
            isSyncDel = false;
        }

        // 处理代理查询账户：按账户id删除已有代理查询账户后重新生成
        dealProxyInfoAcct(dataEntities);

        // 同步网银
        if(syncDelLs.size() > 0){
            // Deletions run before uploads, so an account whose number changed is removed under
            // its old number before it is sent again.
            syncAccountBank(syncDelLs,true);
        }
        if(syncUpLs.size() > 0){
            syncAccountBank(syncUpLs,false);
        }
    }

    /**
     * @Description: 同步网银，异常时抛出业务异常
     */
    private void syncAccountBank(List<DynamicObject> bankAcct, Boolean isDelete){
        // Any failure is logged and rethrown as KDBizException carrying only the original message.
        try {
            BankServiceHelper.syncAccount(bankAcct, isDelete);
        }catch (Exception e){
            logger.error("BankAcctSaveService syncAccountBank exception:" + e.getMessage());
            throw new KDBizException("BankAcctSaveService syncAccountBank exception:" + e.getMessage());
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The parent handling runs before the cache clear and the ticket sync.
        super.beforeCommit(dataEntities);

        // 清除银行账户缓存
        for (DynamicObject bankAcct : dataEntities) {
            // The cache key is the entity name joined to the company id; for example, company id
            // 100 gives "bd_accountbanks100". Each account triggers its own clear, so accounts of
            // the same company clear the same key repeatedly.
            String key = "bd_accountbanks" +  bankAcct.getDynamicObject("company").getLong("id");
            String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
            BaseDataCtrlCacheMrg.clearCache(type,key);
        }

        // 电子票据直连配置保存同步，需要获取返回值
        String invokedResult = (String) DispatchServiceHelper.invokeBizService("tmc", "cdm",
                "EleTicDirConSetSyncService", "eleTicDirConSetSync",
                new Object[]{dataEntities,"save"});

        // 将返回的json结果反序列化
        RpcResult result = JSON.parseObject(invokedResult, RpcResult.class);
        // 处理错误结果的抛出
        if (RpcResultStatusCode.ERROR.equals(result.getStatusCode())) {
            // An ERROR status from the ticket sync service is logged and turned into a
            // KDBizException, which is thrown before the commit.
            logger.error("BankAcctSaveService eleTicDirConSetSync exception:" + result.getMessage());
            throw new KDBizException("BankAcctSaveService eleTicDirConSetSync exception:" + result.getMessage());
        }
    }

    /**
     * @Description: 处理代理查询账户
     */
    private void dealProxyInfoAcct(DynamicObject[] dataEntities){
        // 在保存的事务中处理代理查询账户，出错时回滚
        try (TXHandle tx = TX.required()) {
            // This joins the save's transaction, so a failed save also undoes it. All existing proxy
            // inquiry rows for the saved ids are deleted and then rebuilt from each account's
            // proxyentry rows, so the records are replaced rather than merged.
            try {
                List<Object> accountIds = Arrays.stream(dataEntities)
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList());
                // 先删除代理查询账户中账户列表id为当前数据id的数据
                DeleteServiceHelper.delete("am_proxyinquiryaccount",new QFilter[]{
                        new QFilter("bankacct","in", accountIds)
                } );
                List<DynamicObject> proxyInquiryAcctList = new ArrayList<>(10);
                for (DynamicObject dataEntity : dataEntities) {
                    // 存在代理查询账户时才记录
                    boolean hasProxyAccount = BankAcctHelper.checkProxyAccount(dataEntity);
                    // Accounts that fail checkProxyAccount are left with no proxy inquiry records,
                    // because the delete above has already removed them.
                    if (hasProxyAccount) {
                        Object accountId = dataEntity.getPkValue();
                        Object companyId = dataEntity.getDynamicObject("company").getPkValue();
                        Object bankId = dataEntity.getDynamicObject("bank").getPkValue();
                        Object creatorId = dataEntity.getDynamicObject("creator").getPkValue();
                        DynamicObjectCollection proxyEntry = dataEntity.getDynamicObjectCollection("proxyentry");
                        for (DynamicObject row : proxyEntry) {
                            // One am_proxyinquiryaccount record is built per proxyentry row,
                            // sharing the account's id, company, bank and creator.
                            DynamicObject proxyInquiryAcct = BusinessDataServiceHelper.newDynamicObject("am_proxyinquiryaccount");
                            // 状态默认为“已生效、启用”
                            proxyInquiryAcct.set("status", "C");
                            proxyInquiryAcct.set("enable", "1");
                            // 账户列表
                            proxyInquiryAcct.set("bankacct_id", accountId);
                            // 所属组织
                            proxyInquiryAcct.set("org_id", companyId);
                            // 所属银行
                            proxyInquiryAcct.set("bank_id", bankId);
                            // The query account, pay account, currency and SWIFT code come from
                            // the entry row itself.
                            proxyInquiryAcct.set("proxyinquiryaccount", row.getString("p_queryaccount"));
                            proxyInquiryAcct.set("payaccount", row.getString("p_payaccount"));
                            proxyInquiryAcct.set("currency_id", row.getDynamicObject("p_currency").getPkValue());
                            proxyInquiryAcct.set("creator_id", creatorId);
                            // SWIFT代码
                            proxyInquiryAcct.set("swift_code", row.getString("swift_code"));

                            proxyInquiryAcctList.add(proxyInquiryAcct);
                        }
                    }
                }
                // The save is skipped when no rows were built, leaving only the effect of the
                // delete.
                if (EmptyUtil.isNoEmpty(proxyInquiryAcctList)) {
                    SaveServiceHelper.save(proxyInquiryAcctList.toArray(new DynamicObject[0]));
                }
            } catch (Exception ex) {
                logger.error("保存代理查询账户异常：", ex);
                // Marking rollback undoes both the delete and the save in this transaction before
                // the exception is passed on to the caller.
                tx.markRollback();
                throw ex;
            }
        }
    }


}
