/*
 * Runs the save checks for bank accounts and records each failure as an error on that record
 * instead of throwing, so one bad record does not stop checks on the rest. validate first does its
 * batch lookups once: it groups the submitted records by company, loads the other non-closed
 * accounts of those companies from cache, and reloads the submitted ids from storage. It then puts
 * each record that has a company through a fixed run of rule checks, with checkOpenApply,
 * isCurrencyChange and isCompanyChange as helpers. preparePropertys must name every field these
 * checks read from the submitted entities.
 */
package kd.tmc.am.business.validate.bankacct;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.enums.OpenAcctBillStatusEnum;
import kd.tmc.am.common.helper.AccountBankHelper;
import kd.tmc.am.common.helper.AmParameterHelper;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.am.common.resource.BankAcctBizResource;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.TmcParamEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.service.servicehlper.BankServiceHelper;

/**
* 银行账号表单保存校验器
*
*/
public class BankAccountSaveValidator extends AbstractValidator {

    /**
     * Used to log bank-interface failures during import and the source bill id in checkOpenApply.
     */
    private static final Log logger = LogFactory.getLog(BankAccountSaveValidator.class);

    @Override
    public Set<String> preparePropertys() {
        // Starts from the parent's set so base fields stay loaded. Any field read later from a
        // submitted record must be added here.
        Set<String> selector = super.preparePropertys();
        selector.add("company");
        selector.add("opendate");
        selector.add("finorgtype");
        selector.add("bank");
        selector.add("currency");
        selector.add("defaultcurrency");
        selector.add("org");
        selector.add("bankaccountnumber");
        selector.add("ismulcurrency");
        selector.add("createorg");
        selector.add("acctstyle");
        selector.add("isdefaultpay");
        selector.add("isdefaultrec");
        selector.add("acctstatus");
        selector.add("closedatef");
        selector.add("issetbankinterface");
        selector.add("bankinterface");
        selector.add("sourcebillid");
        //银企相关字段
        selector.add("bebankfunc");
        selector.add("proxycurrency");
        selector.add("proxyinquiryaccount");
        selector.add("iselecpayment");
        selector.add("relatedsettleacct");
        return selector;
    }

    @Override
    public void validate() {

        // Both resource objects only supply localized message text.
        AmBizResource amBizResource = new AmBizResource();
        BankAcctBizResource resource = new BankAcctBizResource();
        // Set to the current time for each record, just before the open-date check.
        Date currentDate = null;
        ExtendedDataEntity[] bankAcctEntities = this.getDataEntities();
        //获取当前资金组织下除当前外已存在的账户信息
        Map<Object, List<DynamicObject>> companyBasicMap = Arrays.stream(bankAcctEntities)
            .map(ExtendedDataEntity::getDataEntity)
            .filter(o -> o.getDynamicObject("company") != null)
            .collect(Collectors.groupingBy(o -> o.getDynamicObject("company").getPkValue()));
        // Ids of all submitted records. They are kept out of the same-company query and used again
        // to reload the stored versions.
        List<Object> bankAcctIdList = Arrays.stream(bankAcctEntities)
            .map(v -> v.getDataEntity().getPkValue()).collect(Collectors.toList());
        // One company id per record that has one, so duplicates are possible; the "in" filter below
        // treats repeats as one.
        List<Object> orgIdList = Arrays.stream(bankAcctEntities)
            .map(v -> v.getDataEntity().getDynamicObject("company"))
            .filter(company -> company != null)
            .map(DynamicObject::getPkValue)
            .collect(Collectors.toList());
        // Finds persisted peers for the default pay/receive checks: accounts of the same companies
        // that are not closed and are not in this batch. A record of this batch is never its own
        // peer.
        Map<Object, DynamicObject> bankAcctsFromDB = BusinessDataServiceHelper.loadFromCache(
            "bd_accountbanks",
            "company,isdefaultpay,isdefaultrec,bankaccountnumber",
            new QFilter[] { new QFilter("id", "not in", bankAcctIdList),
                new QFilter("company", "in", orgIdList),
                new QFilter("acctstatus", "!=", "closed") });
        // Starts empty so the lookup by company further on returns null instead of failing when
        // the query found nothing.
        Map<Object, List<DynamicObject>> orgAcctMap = new HashMap<>(16);
        if (EmptyUtil.isNoEmpty(bankAcctsFromDB)) {
            orgAcctMap = bankAcctsFromDB.values().stream()
                .collect(Collectors.groupingBy(v -> v.getDynamicObject("company").getPkValue()));
        }
        // Reloads the submitted ids from storage. Records never saved have no stored row, so they
        // are missing from the map and bankAcctFromDB is null for them.
        DynamicObject[] bankAccts = BusinessDataServiceHelper.load(bankAcctIdList.toArray(),
            EntityMetadataCache.getDataEntityType("bd_accountbanks"));
        // Keyed by primary key; on a duplicate key the first entry is kept.
        HashMap<Object, DynamicObject> bankAcctFromDBMap = Arrays.stream(bankAccts)
            .collect(Collectors.toMap(v -> v.getPkValue(), p -> p, (o1,o2)->o1, HashMap<Object,DynamicObject>::new));
        // The operation key decides whether the import-only interface check runs.
        String operateKey = super.getOperateKey();
        for (ExtendedDataEntity dataEntity : bankAcctEntities) {
            DynamicObject bankAccount = dataEntity.getDataEntity();
            Object bankAcctId = bankAccount.getPkValue();
            Date openDate = bankAccount.getDate("opendate");
            Date closeDatef = bankAccount.getDate("closedatef");
            DynamicObject company = bankAccount.getDynamicObject("company");

            // A record without a company skips every check below.
            if ( company != null ) {
                // 账户转电子回单账户校验：电子回单账户具有唯一性
                boolean elecPayment = bankAccount.getBoolean("iselecpayment");
                if (elecPayment) {
                    // 所属组织下所有是电子回单账户且未关闭的账户id
                    Set<Long> acctSet = AccountBankHelper.getElecPaymentRelatedAcctIds(bankAccount.getLong("id"));
                    // 账户绑定的结算账户id集合
                    Set<Long> relatedSettleAcct = bankAccount.getDynamicObjectCollection("relatedsettleacct").stream()
                            .map(acct -> acct.getDynamicObject("fbasedataid").getLong("id"))
                            .collect(Collectors.toSet());
                    // Each bound settlement account found in acctSet adds its own error. The
                    // account number is looked up by id in am_accountbank, so two conflicting
                    // bindings give two errors.
                    for (Long id : relatedSettleAcct) {
                        if (acctSet.contains(id)) {
                            DynamicObject settleAcct = QueryServiceHelper.queryOne("am_accountbank", "bankaccountnumber", new QFilter[]{new QFilter("id", "=", id)});
                            addErrorMessage(dataEntity, amBizResource.getExistElecPaymentAcctUnClose(settleAcct.getString("bankaccountnumber")));
                        }
                    }
                }

                //只能创建一个基础户
                boolean isCheckOneBasic = AmParameterHelper.getAppBoolParameter(company.getLong("id"),"ischeckonebasic");
                // companyBasicMap holds only this batch. This counts the non-closed accounts
                // submitted together for the same company. Persisted basic accounts are checked
                // separately through isExistBasicAccount.
                List<DynamicObject> objectListEntry = companyBasicMap
                    .get(bankAccount.getDynamicObject("company").getPkValue())
                    .stream().filter(e1 -> !"closed".equals(e1.getString("acctstatus")))
                    .collect(Collectors.toList());
                // Grouping the already filtered list gives at most one key, "basic".
                Map<String, List<DynamicObject>> basicMap = objectListEntry.stream()
                    .filter(o -> "basic".equals(o.getString("acctstyle")))
                    .collect(Collectors.groupingBy(o -> o.getString("acctstyle")));
                String status = bankAccount.getString("acctstatus");
                // The threshold is more than one because the list includes the current record. For
                // example, two non-closed basic accounts for one company in a single save give a
                // size of 2, and both records get the error.
                if (isCheckOneBasic && !"closed".equals(status) && "basic".equals(bankAccount.getString("acctstyle")) && basicMap.get("basic") != null && basicMap.get("basic").size() > 1) {
                    addErrorMessage(dataEntity, resource.getExistBasicAccount2());
                }
                // The close date must be strictly after the open date. Equal dates give compareTo
                // 0 and fail.
                if (openDate != null && closeDatef != null && closeDatef.compareTo(openDate) <= 0) {
                    addErrorMessage(dataEntity, amBizResource.getCloseDatefVal());
                }
                //银行账号引入时类型需要校验。判断是否在转换后的值
                if ("importdata".equals(operateKey)) {
                    // Any exception while building the interface options is logged and turned into
                    // an error for this record, so the rest of the batch is still checked.
                    try {
                        String bankinterface = bankAccount.getString("bankinterface");
                        if (bankAccount.getBoolean("issetbankinterface")
                            && StringUtils.isNotEmpty(bankinterface)) {
                            // The keys are the allowed interface values, and the stored
                            // bankinterface must be one of them.
                            Map<String, String> bankVersionMap = BankServiceHelper.getBankLoginId(bankAccount);
                            if (!bankVersionMap.containsKey(bankinterface)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("“银企接口”匹配不到下拉选项", "BankAccountSaveValidator_6", "tmc-am-business", new Object[0]));
                            }
                        }
                    } catch (Exception e) {
                        logger.info("初始化银行接口下拉列表异常。", e);
                        addErrorMessage(dataEntity, e.getMessage());
                    }
                }
                // True when the entity was loaded from storage, meaning an existing account is
                // being edited.
                boolean isFromDB = bankAccount.getDataEntityState().getFromDatabase();
                DynamicObject bankAcctFromDB = bankAcctFromDBMap.getOrDefault(bankAcctId,null);
                if (isFromDB){
                    // The change-process parameter is read for the stored record's createorg, not
                    // the submitted one.
                    boolean isChangeApply = AmParameterHelper.getAppBoolParameter(bankAcctFromDB.getDynamicObject("createorg").getLong("id"),TmcParamEnum.AM003.getValue());
                    // This is an option variable set by the caller. When it is absent it defaults
                    // to "false", so a direct edit is rejected unless the caller marks the save as
                    // coming from the change process.
                    String isFromChangeApply = getOption().getVariableValue("isfromchangeapply", "false");
                    String finOrgType = bankAcctFromDB.getString("finorgtype");
                    // Accounts whose stored finorgtype is the clearing-house type are exempt from
                    // the change-process rule.
                    if (isChangeApply && !FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(finOrgType) && !"true".equals(isFromChangeApply)) {
                        addErrorMessage(dataEntity,  ResManager.loadKDString("当前账户所属资金组织开启【银行账户必须通过变更流程变更】参数，银行账户信息都必须通过变更流程变更，不允许直接修改。", "BankAccountSaveValidator_1", "tmc-am-business", new Object[0]));
                    }
                }
                // This check only applies to accounts that already exist in storage. The reference
                // lookup comes last, so it runs only after a currency change has been found.
                if ( bankAcctFromDB!=null && isCurrencyChange(bankAccount,bankAcctFromDB) && BankAcctHelper.isRefrenced(bankAccount.getPkValue()) ){
                    addErrorMessage(dataEntity, resource.getCurrencyChangeError());
                }
                if ( bankAcctFromDB!=null && isCompanyChange(bankAccount,bankAcctFromDB) && BankAcctHelper.isRefrenced(bankAccount.getPkValue()) ) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，当前银行账户已被引用，不能更改“申请公司”。",
                            "BankAcctBizResource_09", "tmc-am-common", new Object[0]));
                }
                // The comparison includes the time of day, so any open date later than this moment
                // fails.
                currentDate = new Date();
                if ( null!=openDate && currentDate.before(openDate) ) {
                    addErrorMessage(dataEntity, resource.getOpendateError());
                }
                DynamicObjectCollection currencys = bankAccount.getDynamicObjectCollection("currency");
                DynamicObject defCurrency = bankAccount.getDynamicObject("defaultcurrency");
                if ( null == currencys ) {
                    addErrorMessage(dataEntity, resource.getCurrencyError());
                }
                if ( null == defCurrency ) {
                    addErrorMessage(dataEntity, resource.getDefCurrError());
                }
                // Collects the primary keys of the fbasedataid entries in the currency
                // multi-select as Long values.
                Set<Long> currencyIDs = new HashSet<>();
                if ( null != currencys ) {
                    for ( DynamicObject prop : currencys ) {
                        currencyIDs.add((Long)((DataEntityBase)prop.get("fbasedataid")).getPkValue());
                    }
                }
                // For example, with currencies whose ids are {1, 2} and a default currency with id
                // 3, the default is not in the set and an error is added.
                if ( defCurrency!=null && !currencyIDs.contains(defCurrency.getLong("id")) ) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("“默认币种”不在币种范围内。", "BankAccountSaveValidator_4", "tmc-am-business", new Object[0]));
                }
                String finOrgType = bankAccount.getString("finorgtype");
                DynamicObject bank = bankAccount.getDynamicObject("bank");
                if ( bank!=null ) {
                    // Loads the full bank by its own entity type, through the cache, to read its
                    // finorgtype reference.
                    DynamicObject bankObj = BusinessDataServiceHelper.loadSingleFromCache(bank.getPkValue(), bank.getDynamicObjectType().getName());
                    DynamicObject finorgtypeObj = bankObj.getDynamicObject("finorgtype");
                    if ( finorgtypeObj!=null ) {
                        String bankFinOrgType = finorgtypeObj.getString("type");
                        // StringUtils.equals treats two nulls as equal, so a missing type on both
                        // sides passes.
                        if (!StringUtils.equals(finOrgType,bankFinOrgType)) {

                            addErrorMessage(dataEntity, ResManager.loadKDString("“开户行”所属金融机构类别与账户金融机构类别不匹配。", "BankAccountSaveValidator_5", "tmc-am-business", new Object[0]));
                        }
                        // The open-application checks run only when the bank has an institution
                        // type.
                        checkOpenApply(dataEntity, resource);
                        DynamicObject capitalOrg = bankAccount.getDynamicObject("company");
                        if ( null!=capitalOrg ) {
                            // Persisted peers of the same company, taken from the batch query
                            // above.
                            List<DynamicObject> bankAcctFromDBs = orgAcctMap.getOrDefault(capitalOrg.getPkValue(),null);
                            if ( !CollectionUtils.isEmpty(bankAcctFromDBs) ) {
                                boolean isdefaultpayment = bankAccount.getBoolean("isdefaultpay");
                                List<DynamicObject> defltPayAccts = bankAcctFromDBs.stream()
                                        .filter(v -> v.getBoolean("isdefaultpay"))
                                        .collect(Collectors.toList());
                                // The message names only the first matching peer. For example, if
                                // the company already has a default pay account, marking this one
                                // as default pay fails and names that account's number.
                                if ( isdefaultpayment && !CollectionUtils.isEmpty(defltPayAccts) ) {
                                    addErrorMessage(dataEntity, String.format(resource.getMultioutacctError(), defltPayAccts.get(0).getString("bankaccountnumber")));
                                }
                                boolean isdefaultrec = bankAccount.getBoolean("isdefaultrec");
                                List<DynamicObject> defltRecAccts = bankAcctFromDBs.stream()
                                        .filter(v -> v.getBoolean("isdefaultrec"))
                                        .collect(Collectors.toList());
                                if ( isdefaultrec && !CollectionUtils.isEmpty(defltRecAccts) ) {
                                    addErrorMessage(dataEntity, String.format(resource.getMultiinacctError(), defltRecAccts.get(0).getString("bankaccountnumber")));
                                }
                                String acctStyle = bankAccount.getString("acctstyle");
                                // Looks for another basic account of the company in storage,
                                // passing this account's id.
                                boolean isExistBasicAccount = BankAcctHelper.isExistBasicAccount(capitalOrg.getLong("id"),
                                        bankAccount.getLong("id"));
                                // This adds to the batch-level basic check above, which covers
                                // records saved together.
                                if (isCheckOneBasic && !"closed".equals(bankAccount.getString("acctstatus")) && "basic".equals(acctStyle) && isExistBasicAccount) {
                                    addErrorMessage(dataEntity, resource.getExistBasicAccount());
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Checks the account against applications in am_accopenbill whose billstatus is
     * OpenAcctBillStatusEnum.R. It looks for the same account number, and for the same company's
     * default pay and default receive flags. Each match adds one error naming the first bill
     * number found.
     */
    private void checkOpenApply(ExtendedDataEntity dataEntity, BankAcctBizResource resource) {
        DynamicObject bankAccount = dataEntity.getDataEntity();
        QFilter qFilter = new QFilter("bankaccountnumber","=",bankAccount.get("bankaccountnumber"));
        QFilter openAcctStatusFilter = new QFilter("billstatus","=", OpenAcctBillStatusEnum.R.getValue());
        long sourceBillId = bankAccount.getLong("sourcebillid");
        logger.info("sourceBillId = {}",sourceBillId);
        // When sourcebillid is positive, the application with that id is excluded by joining an id
        // filter onto the status filter.
        if (sourceBillId > 0){
            QFilter pkFilter = new QFilter("id","!=", sourceBillId);
            openAcctStatusFilter.and(pkFilter);
        }
        DynamicObject[] openAppliesByNumber = TmcDataServiceHelper.load("am_accopenbill",
                "id,billno",
                new QFilter[]{qFilter, openAcctStatusFilter});
        // Only the first matching bill is reported, even if several exist.
        if (openAppliesByNumber.length > 0) {
            String billNo = openAppliesByNumber[0].getString("billno");
            addErrorMessage(dataEntity, resource.getExistRepeatNumber(billNo));
        }

        // Called only inside the company-not-null branch of validate, so company is present here.
        QFilter orgFilter = new QFilter("company","=", bankAccount.getDynamicObject("company").getPkValue());
        if (bankAccount.getBoolean("isdefaultpay")){
            QFilter payFilter = new QFilter("isdefaultpay","=", "1");
            DynamicObject[] openAppliesByPay = TmcDataServiceHelper.load("am_accopenbill",
                    "id,billno",
                    new QFilter[]{orgFilter, openAcctStatusFilter, payFilter});
            if (openAppliesByPay.length > 0) {
                String billNo = openAppliesByPay[0].getString("billno");
                addErrorMessage(dataEntity, resource.getExistDefaultPay(billNo));
            }
        }
        if (bankAccount.getBoolean("isdefaultrec")){
            QFilter recFilter = new QFilter("isdefaultrec","=", "1");
            DynamicObject[] openApplies = TmcDataServiceHelper.load("am_accopenbill",
                    "id,billno",
                    new QFilter[]{orgFilter, openAcctStatusFilter, recFilter});
            if (openApplies.length > 0) {
                String billNo = openApplies[0].getString("billno");
                addErrorMessage(dataEntity, resource.getExistDefaultRec(billNo));
            }
        }
    }

    /**
     * Returns true when any stored currency is missing from the submitted list; adding currencies
     * alone returns false. For example, stored {1, 2} with submitted {1, 2, 3} gives false, and
     * submitted {1} gives true.
     */
    private Boolean isCurrencyChange( DynamicObject bankAcct,DynamicObject bankAcctFromDB ){
        DynamicObjectCollection currency = bankAcct.getDynamicObjectCollection("currency");
        DynamicObjectCollection currencysFromDB = bankAcctFromDB.getDynamicObjectCollection("currency");
        List<Object> currencyList = currency.stream()
                .map(v -> v.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toList());
        for (DynamicObject currencyFromDB : currencysFromDB) {
            if ( !currencyList.contains(currencyFromDB.getDynamicObject("fbasedataid").getPkValue()) ){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the submitted company's id differs from the stored company's id.
     */
    private Boolean isCompanyChange(DynamicObject bankAcct, DynamicObject bankAcctFromDB) {
        DynamicObject company = bankAcct.getDynamicObject("company");
        DynamicObject companyFromDB = bankAcctFromDB.getDynamicObject("company");
        Long companyID = company.getLong("id");
        Long companyFromDBID = companyFromDB.getLong("id");
        if (companyID.compareTo(companyFromDBID) != 0) {
            return true;
        }
        return false;
    }
}
