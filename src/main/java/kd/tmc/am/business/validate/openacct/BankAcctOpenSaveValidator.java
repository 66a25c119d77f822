/*
 * Checks bank account opening bills before save, adding an error message for each failed rule
 * instead of throwing, so one bill can collect several errors. Every bill is checked for close
 * versus open date, the company's AM001 parameter, cash pool level and master account, virtual
 * bank and interface bank requirements, the single basic account rule and the currency range. Only
 * bills whose billstatus equals the HANDLE value also get the required-field checks and the
 * duplicate queries. Those queries run against existing bank accounts in bd_accountbanks and other
 * pending applications in am_accopenbill. getSelector lists the fields validate reads.
 */
package kd.tmc.am.business.validate.openacct;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.am.common.enums.OpenAcctBillStatusEnum;
import kd.tmc.am.common.helper.AmParameterHelper;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.am.common.helper.CountryHelper;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.am.common.resource.BankAcctBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.TmcParamEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class BankAcctOpenSaveValidator extends AbstractTmcBizOppValidator {
    private static final Log logger = LogFactory.getLog(BankAcctOpenSaveValidator.class);

    /**
     * 需要进行校验的字段
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bank"); //金融机构
        selector.add("issetbankinterface"); //是否开通银企
        selector.add("bankaccountnumber"); //银行账号
        selector.add("acctname"); //账户名称
        selector.add("opendate"); //开户日期
        selector.add("manager"); //管理员
        selector.add("managecurrency"); //默认管理币种
        selector.add("company"); //公司
        selector.add("isdefaultpay"); //是否默认付款银行
        selector.add("isdefaultrec"); //是否默认收款银行
        selector.add("acctstyle"); //银行账户分类
        selector.add("finorgtype"); //金融机构类别
        selector.add("closedatef");
        selector.add("isvirtual"); //虚拟子账户标识
        selector.add("defaultcurrency"); //默认币种
        selector.add("muiticurrency"); //币种范围
        selector.add("bebankfunc"); //银企接口编号
        selector.add("proxycurrency"); //行内代理币种
        selector.add("proxyinquiryaccount"); //行内代理查询账户
        selector.add("bebankfunc"); //银企接口编号
        selector.add("bankinterface"); //银企接口
        selector.add("ismoneypool"); // 是否资金池账户
        selector.add("level");
        selector.add("masteraccount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Both resource objects are created once per call and reused for every bill in the loop.
        AmBizResource amBizResource = new AmBizResource();
        BankAcctBizResource resource = new BankAcctBizResource();
        // currentDate is set once per validate call and reassigned inside the loop whenever a
        // HANDLE-status bill is checked.
        Date currentDate = new Date();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bankAcctOpenBill = data.getDataEntity();
            DynamicObject company = bankAcctOpenBill.getDynamicObject("company");
            // 关闭日期必须晚于开户日期
            Date openDate = bankAcctOpenBill.getDate("opendate");
            Date closeDatef = bankAcctOpenBill.getDate("closedatef");
            // The rule applies only when both dates are present. Because compareTo <= 0 is
            // rejected, equal dates also fail, so opening and closing on the same day adds the
            // error.
            if (openDate != null && closeDatef != null) {
                if (closeDatef.compareTo(openDate) <= 0) {
                    this.addErrorMessage(data, amBizResource.getCloseDatefVal());
                }
            }
            // 是否直接开户
            String isOpenByProcess = AmParameterHelper.getAppStringParameter(company.getLong("id"), TmcParamEnum.AM001.getValue());
            // When the company's AM001 parameter is "0", every bill whose finorgtype is not the
            // clearing-house value gets this error. Clearing-house bills pass whatever the
            // parameter is.
            if ("0".equals(isOpenByProcess) && !Objects.equals(bankAcctOpenBill.get("finorgtype"), FinOrgTypeEnum.CLEARINGHOUSE.getValue())) {
                this.addErrorMessage(data, new AmBizResource().getErrorDirecTopen());
            }

            // 是否资金池账户
            boolean isMoneyPool = bankAcctOpenBill.getBoolean("ismoneypool");
            // Applies only to cash pool accounts. A missing level is reported on its own. The
            // master account check runs only when a level is present and equals "s", so a pool
            // bill with level "s" and no masteraccount gets the second message.
            if (isMoneyPool) {
                String bankAcctLevel = bankAcctOpenBill.getString("level");
                DynamicObject masterAccount = bankAcctOpenBill.getDynamicObject("masteraccount");
                if (EmptyUtil.isEmpty(bankAcctLevel)) {
                    String empty_level = ResManager.loadKDString("“是否资金池账户”为“是”时，“账户层级”必填。", "BankAccountSaveValidator_11", "tmc-am-business");
                    this.addErrorMessage(data, empty_level);
                } else if ("s".equals(bankAcctLevel) && masterAccount == null) {
                    String empty_masteraccount = ResManager.loadKDString("“账户层级”为“子户”时，“归集母账户”必填。", "BankAccountSaveValidator_12", "tmc-am-business");
                    this.addErrorMessage(data, empty_masteraccount);
                }
            }

            logger.info("BankAcctOpenSaveValidator AccountBankProp.HEAD_STATUS:{} ", bankAcctOpenBill.get("billstatus"));
            // The required-field and duplicate checks below run only when the bill status equals
            // the HANDLE value. Other statuses go straight to the bank, basic account and currency
            // checks.
            if (bankAcctOpenBill.get("billstatus").equals(BillStatusEnum.HANDLE.getValue())) {
                // 开户申请单账号不能为空
                Object bankaccount = bankAcctOpenBill.get("bankaccountnumber");
                if (EmptyUtil.isEmpty(bankaccount)) {
                    this.addErrorMessage(data, amBizResource.getOpenacctAcctnumless());
                } else {
                    // 是否存在相同开户账户
                    QFilter qFilter = new QFilter("bankaccountnumber", "=", bankaccount);
                    // Any bank account with the same number, whatever its company or status, marks
                    // the number as already used.
                    DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id", qFilter.toArray());
                    if (null != bankAcct) {
                        this.addErrorMessage(data, amBizResource.getOpenacctRepeatacct());
                    }
                    // 是否存在相同银行账号待开户/开户中/开户失败的申请单
                    QFilter openAcctStatusFilter = new QFilter("billstatus", "in",
                            new String[]{OpenAcctBillStatusEnum.A.getValue(), OpenAcctBillStatusEnum.B.getValue(),
                                    OpenAcctBillStatusEnum.H.getValue(), OpenAcctBillStatusEnum.R.getValue()});
                    // Excluding the bill's own primary key keeps a re-saved bill from matching
                    // itself. Only the first matching bill number is reported, even when several
                    // exist.
                    QFilter qFilterID = new QFilter("id", "!=",
                            bankAcctOpenBill.getPkValue());
                    DynamicObject[] openApplys = TmcDataServiceHelper.load(
                            "am_accopenbill", "id,billno",
                            new QFilter[]{openAcctStatusFilter, qFilter, qFilterID});
                    if (openApplys.length > 0) {
                        String billNo = openApplys[0].getString("billno");
                        this.addErrorMessage(data, amBizResource.getExistRepeatNumber(billNo));
                    }
                }

                boolean isSetBankInterface = bankAcctOpenBill.getBoolean("issetbankinterface");
                // 若开通了银企，则银企接口编号、银企接口不能为空
                if (isSetBankInterface) {
                    String beBankFunc = bankAcctOpenBill.getString("bebankfunc");
                    String bankInterface = bankAcctOpenBill.getString("bankinterface");
                    if (EmptyUtil.isEmpty(beBankFunc)) {
                        this.addErrorMessage(data, amBizResource.getErrorBankFunc());
                    }
                    if (EmptyUtil.isEmpty(bankInterface)) {
                        this.addErrorMessage(data, amBizResource.getErrorBankInterface());
                    }
                }

                //账户名称不能为空
                String name = bankAcctOpenBill.getString("acctname");
                logger.info("BankAcctOpenSaveValidator AccountBankProp.ACCTNAME:{} ", name);
                if (EmptyUtil.isEmpty(name)) {
                    this.addErrorMessage(data, amBizResource.getOpenacctNameless());
                }

                // 开户日期不能为空，且不能晚于当前日期
                currentDate = DateUtils.getDataFormat(currentDate, true);
                if (null == openDate) {
                    this.addErrorMessage(data, amBizResource.getOpenacctOpendateless());
                } else if (currentDate.before(openDate)) {
                    this.addErrorMessage(data, amBizResource.getOpendateError());
                }

                //管理员不能为空
                Object manager = bankAcctOpenBill.get("manager");
                if (null == manager) {
                    this.addErrorMessage(data, amBizResource.getOpenacctManagerless());
                }

                //默认管理币种不能为空
                Object manageCurrency = bankAcctOpenBill.get("managecurrency");
                if (null == manageCurrency) {
                    this.addErrorMessage(data, amBizResource.getOpenacctManagecurrless());
                }

                //默认付款、收款银行校验 公司不能为空
                QFilter statusFilter = new QFilter("acctstatus", "!=", "closed");
                DynamicObject capitalOrg = bankAcctOpenBill.getDynamicObject("company");
                // The company scopes the default payment and receipt searches. When it is null,
                // both checks are skipped.
                if (null != capitalOrg) {
                    QFilter orgFilter = new QFilter("company", "=", bankAcctOpenBill.getDynamicObject("company").getPkValue());
                    boolean isdefaultpayment = bankAcctOpenBill.getBoolean("isdefaultpay");
                    // 是否默认付款银行
                    if (isdefaultpayment) {
                        QFilter payFilter = new QFilter("isdefaultpay", "=", "1");
                        DynamicObject payAcct = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                "id,bankaccountnumber",
                                new QFilter[]{orgFilter, statusFilter, payFilter});
                        if (payAcct != null) {
                            this.addErrorMessage(data, String.format(amBizResource.getMultioutacctError(),
                                    payAcct.get("bankaccountnumber")));
                        }
                        // 是否存在默认付款银行待开户/开户中/开户失败的申请单
                        QFilter openAcctStatusFilter = new QFilter("billstatus", "in",
                                new String[]{OpenAcctBillStatusEnum.A.getValue(), OpenAcctBillStatusEnum.B.getValue(),
                                        OpenAcctBillStatusEnum.H.getValue(), OpenAcctBillStatusEnum.R.getValue()});
                        QFilter qFilterID = new QFilter("id", "!=",
                                bankAcctOpenBill.getPkValue());
                        DynamicObject[] openApplys = TmcDataServiceHelper.load(
                                "am_accopenbill", "id,billno",
                                new QFilter[]{orgFilter, openAcctStatusFilter, payFilter, qFilterID});
                        if (openApplys.length > 0) {
                            String billNo = openApplys[0].getString("billno");
                            this.addErrorMessage(data, amBizResource.getExistDefaultPay(billNo));
                        }
                    }
                    // 是否默认收款银行
                    boolean isdefaultrec = bankAcctOpenBill.getBoolean("isdefaultrec");
                    // Mirrors the default payment check using isdefaultrec, with its own error
                    // messages.
                    if (isdefaultrec) {
                        QFilter recFilter = new QFilter("isdefaultrec", "=", "1");
                        DynamicObject recAcct = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                "id,bankaccountnumber",
                                new QFilter[]{orgFilter, statusFilter, recFilter});
                        if (recAcct != null) {
                            this.addErrorMessage(data, String.format(amBizResource.getMultiinacctError(),
                                    recAcct.get("bankaccountnumber")));
                        }
                        // 是否存在默认收款银行待开户/开户中/开户失败的申请单
                        QFilter openAcctStatusFilter = new QFilter("billstatus", "in",
                                new String[]{OpenAcctBillStatusEnum.A.getValue(), OpenAcctBillStatusEnum.B.getValue(),
                                        OpenAcctBillStatusEnum.H.getValue(), OpenAcctBillStatusEnum.R.getValue()});
                        QFilter qFilterID = new QFilter("id", "!=",
                                bankAcctOpenBill.getPkValue());
                        DynamicObject[] openApplies = TmcDataServiceHelper.load(
                                "am_accopenbill", "id,billno",
                                new QFilter[]{orgFilter, openAcctStatusFilter, recFilter, qFilterID});
                        if (openApplies.length > 0) {
                            String billNo = openApplies[0].getString("billno");
                            this.addErrorMessage(data, amBizResource.getExistDefaultRec(billNo));
                        }
                    }
                }
            }

            // 金融机构：虚拟银行账号必填虚拟子账户标识【“是/ 否”】
            // 开通银企时，境内金融机构必须有过档银行
            DynamicObject bank = TmcDataServiceHelper.loadSingle(bankAcctOpenBill.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
            if (bank != null) {
                DynamicObject bankCate = bank.getDynamicObject("bank_cate");
                if (EmptyUtil.isNoEmpty(bankCate)) {
                    Long id = (Long) bankCate.getPkValue();
                    boolean isVirtual = bankAcctOpenBill.getBoolean("isvirtual");
                    // The virtual-account flag is required only when the category id is present
                    // and the helper returns Boolean.TRUE. A null result is treated like false.
                    if (EmptyUtil.isNoEmpty(id) && Boolean.TRUE.equals(VisibleVirtualAcctHelper.checkVirtualAcct(id))) {
                        if (!isVirtual) {
                            this.addErrorMessage(data, ResManager.loadKDString("“开户行”为虚拟银行时，“虚拟账户”标识须打开。", "BankAccountSaveValidator_9", "tmc-am-business"));
                        }
                    }
                }

                if(bankAcctOpenBill.getBoolean("issetbankinterface")){
                    DynamicObject beBank = bank.getDynamicObject("bebank");
                    DynamicObject country = bank.getDynamicObject("country");
                    String type = bankAcctOpenBill.getString("finorgtype");
                    // True when the bank has no country or its country is not China.
                    boolean isNullOrNotChina = country == null || (country != null && !CountryHelper.isChina(country));

                    // The error needs all three conditions: finorgtype is "0", the bank has no
                    // bebank, and its country is set and is China. For example, a bank with no
                    // country passes even without bebank.
                    if("0".equalsIgnoreCase(type) && EmptyUtil.isEmpty(beBank) && !isNullOrNotChina){
                        this.addErrorMessage(data, amBizResource.getErrorBebankLose());
                    }
                }
            }

            // 基本存款账户唯一性校验
            String acctStyle = bankAcctOpenBill.getString("acctstyle");
            // Finds whether the company already has a basic account besides this bill's id. The
            // lookup always runs, but its result is used only when ischeckonebasic is true and
            // acctstyle is "basic".
            boolean isExistBasicAccount = BankAcctHelper.isExistBasicAccount(company.getLong("id"), bankAcctOpenBill.getLong("id"));
            boolean isCheckOneBasic = AmParameterHelper.getAppBoolParameter(company.getLong("id"), "ischeckonebasic");
            if (isCheckOneBasic) {
                if ("basic".equals(acctStyle) && isExistBasicAccount) {
                    this.addErrorMessage(data, resource.getExistBasicAccount());
                }
            }
            //公司币种范围
            DynamicObjectCollection currencys = bankAcctOpenBill.getDynamicObjectCollection("muiticurrency");
            //公司默认币种
            DynamicObject defCurrency = bankAcctOpenBill.getDynamicObject("defaultcurrency");
            // A missing currency range and a missing default currency are reported independently.
            if (null == currencys) {
                this.addErrorMessage(data, resource.getCurrencyError());
            }
            if (null == defCurrency) {
                this.addErrorMessage(data, resource.getDefCurrError());
            }

            //默认币种必须在币种范围内
            Set<Long> currencyIDs = new HashSet<>();
            // Collects the primary keys of the referenced currencies from each entry's
            // fbasedataid. For example, with range ids {1, 2}, default currency id 3 adds the "not
            // in range" error, while default currency id 2 passes.
            for (DynamicObject prop : currencys) {
                currencyIDs.add((Long) ((DataEntityBase) prop.get("fbasedataid")).getPkValue());
            }
            // Skipped when the default currency is null, since that case is already reported
            // above.
            if (null != defCurrency && !currencyIDs.contains(defCurrency.getLong("id"))) {
                this.addErrorMessage(data, ResManager.loadKDString("“默认币种”不在币种范围内。", "BankAccountSaveValidator_4", "tmc-am-business"));
            }

            // 清算行，币种只能选择一个
            if (Objects.equals(bankAcctOpenBill.get("finorgtype"), FinOrgTypeEnum.CLEARINGHOUSE.getValue())) {
                if (currencys != null && currencys.size() > 1) {
                    this.addErrorMessage(data, amBizResource.getContMultipleSelectCurrency());
                }
            }
        }
    }

    /**
     * Returns (true, "") for a null bank or when the bank's country is set and is not China.
     * Otherwise, if the province or city is missing, it returns false with the finorg message
     * formatted with the bank's name.
     */
    private Pair<Boolean, String> verifyFinOrg(DynamicObject bank) {
        Pair<Boolean, String> pair = Pair.of(true, "");
        if (bank != null) {
            DynamicObject country = bank.getDynamicObject("country");
            // A null country is treated like China here, so a bank with no country still needs a
            // province and a city.
            if (country == null || (country != null && CountryHelper.isChina(country))) {
                DynamicObject province = bank.getDynamicObject("province");
                DynamicObject city = bank.getDynamicObject("city");
                // 若金融机构所在国为中国，则省市必填
                if (null == province || null == city) {
                    String msg = String.format(new AmBizResource().getFinOrgError(), bank.getString("name"));
                    pair = Pair.of(false, msg);
                }
            }
        }
        return pair;
    }

}
