/*
 * Checks a bank account change application on submit. It first requires at least one kind of
 * change. It then reads the change rows into flags for interface, extra properties,
 * bank-enterprise functions, company, currencies and interface switch. For each account on the
 * document, those flags and the account's current settings decide whether proxy query rows are
 * required or forbidden. It ends with a rule on changing interface extra properties across
 * accounts. Errors add up, so one document can collect several messages.
 */
package kd.tmc.am.business.validate.changeapply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 银行账户变更申请提交校验器
 *
 */
public class ChangeApplySubmitValidate extends AbstractTmcBizOppValidator {

    /**
     * Loads the change rows, proxy query rows and the other sub-entries that the checks below
     * read.
     */
    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> selector = new ArrayList<>();
        selector.add("e_accountbank");
        selector.add("applydate");
        selector.add("applyuser");
        selector.add("entryentity");
        selector.add("entryentity.e_changefield");
        selector.add("entryentity.e_basedata");
        selector.add("entryentity.e_afterchange");
        selector.add("entryentity.e_currency");
        selector.add("proxyentry");
        selector.add("proxyentry.p_bankaccount");
        selector.add("proxyentry.p_currency");
        selector.add("proxyentry.p_queryaccount");
        selector.add("proxyentry.p_payaccount");
        selector.add("netbankgrantentity");
        selector.add("entrysignetentity");
        selector.add("feedetail");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // 变更信息
            DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
            // 网银授权
            DynamicObjectCollection netBankGrantEntity = data.getDynamicObjectCollection("netbankgrantentity");
            // 电子印签
            DynamicObjectCollection entrySignetEntity = data.getDynamicObjectCollection("entrysignetentity");
            // 费用明细
            DynamicObjectCollection feeDetail = data.getDynamicObjectCollection("feedetail");

            DynamicObjectCollection proxyEntry = data.getDynamicObjectCollection("proxyentry");

            // Only when all five sections are empty is this error raised, and the checks below
            // still run for the same document.
            if (entryEntity.size() == 0 && EmptyUtil.isEmpty(netBankGrantEntity) && EmptyUtil.isEmpty(entrySignetEntity) && EmptyUtil.isEmpty(feeDetail) && EmptyUtil.isEmpty(proxyEntry)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请至少录入一项需要变更的内容。", "ChangeApplySubmitValidate_0", "tmc-am-business", new Object[0]));
            }

            // 银企功能变更值是否包含代理查询
            String beBankFuncChangeValueContainsPi = "noChange";
            // 申请公司是否变更
            boolean companyChanged = false;
            // 是否开通银企接口的变更值
            String isSetBankInterfaceChangedValue = "noChange";

            // Gathers each account's current bankinterface value; two or more distinct values mean
            // the accounts do not share one interface.
            Set<String> bankInterFaceSet = new HashSet<>(2);
            // 银行接口是否变更
            boolean interFaceChanged = false;
            // 接口附加属性是否变更
            boolean additionalPropertyChanged = false;

            // 代理/直联账号设置是否不为空
            boolean proxyEntryNotEmpty = false;

            // 变更的币别id集合
            Set<Long> changedCurrencyIds = new HashSet<>(8);

            DynamicObjectCollection accountEntryEntities = data.getDynamicObjectCollection("entryentity2");

            // Starts as an empty map so the containsKey tests below are safe when there are no
            // proxy rows.
            Map<Long, List<DynamicObject>> proxyGroup = new HashMap<>(accountEntryEntities.size());

            if (EmptyUtil.isNoEmpty(proxyEntry)) {
                proxyEntryNotEmpty = true;
                // Proxy rows with no account are dropped, and the rest are grouped by account id
                // so each account sees only its own rows.
                proxyGroup = proxyEntry.stream().filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject("p_bankaccount"))).collect(Collectors.groupingBy(s -> s.getDynamicObject("p_bankaccount").getLong("id"), Collectors.toList()));
            }

            // The two String flags are three-state: "noChange" means no row touched the field,
            // otherwise "true" or "false" after the change. A later row for the same field
            // overwrites an earlier one.
            for (DynamicObject entryColl : entryEntity) {
                String changeField = entryColl.getString("e_changefield");
                String changeValue = entryColl.getString("e_afterchange");
                switch (changeField) {
                    case "bankinterface":
                        interFaceChanged = true;
                        break;
                    case "additionalproperty":
                        additionalPropertyChanged = true;
                        break;
                    case "bebankfunc":
                        if (EmptyUtil.isNoEmpty(changeValue)) {
                            // This is a substring test, so a new value such as
                            // "payment,proxyinquiry" sets the flag to "true", and any other
                            // non-empty value sets it to "false".
                            if (changeValue.contains("proxyinquiry")) {
                                beBankFuncChangeValueContainsPi = "true";
                            } else {
                                beBankFuncChangeValueContainsPi = "false";
                            }
                        }
                        break;
                    case "company":
                        // A company row counts as a change only when it carries new base data.
                        companyChanged = entryColl.getDynamicObject("e_basedata") != null;
                        break;
                    case "currency":
                        DynamicObjectCollection e_currency = entryColl.getDynamicObjectCollection("e_currency");
                        if (EmptyUtil.isNoEmpty(e_currency)) {
                            // The selected currencies replace the set instead of adding to it, and
                            // this set is later used in place of each account's own currencies.
                            changedCurrencyIds = e_currency.stream().map(s -> s.getLong("fbasedataid.id")).collect(Collectors.toSet());
                        }
                        break;
                    case "issetbankinterface":
                        if (EmptyUtil.isNoEmpty(changeValue)) {
                            // The match is exact and case-sensitive here; any other non-empty
                            // value counts as switching the interface off.
                            if ("true".equals(changeValue)) {
                                isSetBankInterfaceChangedValue = "true";
                            } else {
                                isSetBankInterfaceChangedValue = "false";
                            }
                        }
                        break;
                    default:
                        break;
                }
            }


            for (DynamicObject accountEntryEntity : accountEntryEntities) {
                DynamicObject bankAcct = accountEntryEntity.getDynamicObject("e_accountbank");
                // Rows without an account are skipped entirely, so they add no interface value and
                // raise no errors.
                if (EmptyUtil.isEmpty(bankAcct)) {
                    continue;
                }
                Long accountId = bankAcct.getLong("id");
                // 校验1：涉及代理查询校验
                boolean isSetBankInterface = bankAcct.getBoolean("issetbankinterface");
                String beBankFunc = bankAcct.getString("bebankfunc");
                boolean beBankFuncContainsPi = beBankFunc != null && beBankFunc.contains("proxyinquiry");
                boolean checkProxyAccount = isSetBankInterface && beBankFuncContainsPi;
                String bankInterface = bankAcct.getString("bankinterface");
                bankInterFaceSet.add(bankInterface);
                // Checked once per account, so each referenced account adds its own error when the
                // company is being changed.
                if (companyChanged && BankAcctHelper.isRefrenced(bankAcct.getPkValue()))
                    addErrorMessage(dataEntity, ResManager.loadKDString("当前银行账户已被引用，不能更改申请公司", "ChangeApplySubmitValidate_1", "tmc-am-business", new Object[0]));

                // Example: an account that already has the interface on with proxyinquiry, where
                // the change switches the interface off and leaves functions unchanged, fails all
                // four cases, so no proxy rows are needed. An account with the interface off,
                // proxyinquiry in its functions and a change switching the interface on matches
                // case 4.
                boolean needProxyInfo = (checkProxyAccount && !"false".equals(isSetBankInterfaceChangedValue) && !"false".equals(beBankFuncChangeValueContainsPi)) // 1、账户已开通银企接口且银企功能含代理查询，变更未关闭二者
                        || ("true".equals(isSetBankInterfaceChangedValue) && "true".equals(beBankFuncChangeValueContainsPi)) // 2、变更为开通银企接口，且变更后银企功能含代理查询
                        || (isSetBankInterface && !"false".equals(isSetBankInterfaceChangedValue) && "true".equals(beBankFuncChangeValueContainsPi)) // 3、账户已开通银企接口且变更未关闭，且变更后银企功能含代理查询
                        || ("true".equals(isSetBankInterfaceChangedValue) && beBankFuncContainsPi && !"false".equals(beBankFuncChangeValueContainsPi)); // 4、变更为开通银企接口，且账户银企功能含代理查询、变更未去除

                if (needProxyInfo) {
                    if (proxyEntryNotEmpty && proxyGroup.containsKey(accountId)) {
                        Set<Long> accountCurrencyIds;
                        // Proxy currencies are checked against the changed currency list when one
                        // exists, otherwise against the account's current currencies.
                        if (EmptyUtil.isNoEmpty(changedCurrencyIds)) {
                            accountCurrencyIds = new HashSet<>(changedCurrencyIds);
                        } else {
                            accountCurrencyIds = bankAcct.getDynamicObjectCollection("currency").stream().map(s -> s.getLong("fbasedataid.id")).collect(Collectors.toSet());
                        }

                        List<DynamicObject> accountProxyRows = proxyGroup.get(accountId);
                        for (DynamicObject accountProxyRow : accountProxyRows) {
                            DynamicObject currency = accountProxyRow.getDynamicObject("p_currency");
                            Long currencyId = currency.getLong("id");
                            // Each proxy row is judged on its own, so one account can produce
                            // several errors, one for each empty or foreign-currency row.
                            if (accountCurrencyIds.contains(currencyId)) {
                                // 账户包含该币种，校验代理/查询账号与直联付款账号是否同时为空
                                String p_queryaccount = accountProxyRow.getString("p_queryaccount");
                                String p_payaccount = accountProxyRow.getString("p_payaccount");
                                if (EmptyUtil.isEmpty(p_queryaccount) && EmptyUtil.isEmpty(p_payaccount)) {
                                    this.addErrorMessage(dataEntity, new AmBizResource().getMustInputProxyRowInfo());
                                }
                            } else {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("账户没有币种“%s”信息，请修改代理查询信息。", "XKAM-C-200507", "tmc-am-business", currency.getString("name")));
                            }
                        }
                    } else {
                        // Raised when an account needs proxy query information but the document
                        // has no proxy row for it.
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("账号“%s”开通银行功能包含“代理查询”功能，“代理/查询账号”、“直联付款账号”不能同时为空。", "XKAM-C-541267", "tmc-am-business", bankAcct.getString("bankaccountnumber")));
                    }

                } else {
                    // 校验2：无需代理查询时不允许设置代理/直联账号
                    if (proxyEntryNotEmpty && proxyGroup.containsKey(accountId)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("变更后银企功能不包含代理查询，“代理/直联账号设置”无需设置，请检查相关配置。", "XKAM-C-132310", "tmc-am-business", new Object[0]));
                    }
                }
            }

            // Example: two accounts with different interfaces and a change to extra properties
            // alone is rejected; the same change passes if the interface itself is also changed.
            if (bankInterFaceSet.size() > 1 && !interFaceChanged && additionalPropertyChanged) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("账户的银企接口相同才能变更接口的附加属性。", "ChangeApplySubmitValidate_2", "tmc-am-business", new Object[0]));
            }
        }
    }
}
