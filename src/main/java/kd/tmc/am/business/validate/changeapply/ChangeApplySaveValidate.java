/*
 * Checks an account change application before save, and adds an error for each rule that fails
 * instead of stopping at the first one. getSelector names the entry and account fields to load.
 * validate then works on each bill's change rows (changed property, before value, after value) and
 * on its list of affected bank accounts. Rules that depend only on the change rows run once per
 * bill, while rules that depend on an account's stored flags run for every account against every
 * change row, so the same message can be added several times. Some rules query stored bank,
 * payment bill and parameter data through service helpers, and checkBeBank is shared by two of
 * them.
 */
package kd.tmc.am.business.validate.changeapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.helper.AccountBankHelper;
import kd.tmc.am.common.helper.AmParameterHelper;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.am.common.helper.CountryHelper;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 账户变更申请保存校验器
 */
public class ChangeApplySaveValidate extends AbstractTmcBizOppValidator {

    /**
     * 校验所需加载的字段
     */
    @Override
    public List<String> getSelector() {
        super.getSelector();
        // The dotted paths reach from an entry down to the referenced account, so the account's
        // three switch flags and the change-row fields below are loaded for validate.
        List<String> selector = new ArrayList<>(10);
        selector.add(String.join(".", "entryentity2", "e_accountbank"));
        //是否已经开通银企联
        selector.add(String.join(".", "e_accountbank", "issetbankinterface"));
        //是否已经开通网银功能
        selector.add(String.join(".", "e_accountbank", "isopenbank"));
        //是否已经开通POS功能
        selector.add(String.join(".", "e_accountbank", "isopenpos"));
        selector.add("entryentity");
        selector.add("e_changefield");
        selector.add("e_beforechange");
        selector.add("e_afterchange");
        selector.add(String.join(".", "entryentity2", "e_relatedsettleacct"));
        return selector;
    }

    /**
     * For each bill the checks run in a fixed order: duplicate changed properties, the money-pool
     * rule, then the per-account rules. Nothing is thrown here. Every failure is recorded against
     * the bill with addErrorMessage, so one save can report many messages.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // One row per changed property. Every later rule searches this same collection to see
            // whether a companion property is also being changed in this bill.
            DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
            //校验变更分录中变更的属性不可重复
            Map<String, List<DynamicObject>> entryMap = entryEntity.stream()
                    .collect(Collectors.groupingBy(o -> o.getString("e_changefield")));
            // Grouping by the raw e_changefield value gives one list per property, and a list
            // longer than one means duplicates. Example: two "bankfunc" rows and two "poscount"
            // rows form two groups of size 2, which gives two identical messages, one for each
            // duplicated property.
            for (Map.Entry<String, List<DynamicObject>> listEntry : entryMap.entrySet()) {
                List<DynamicObject> sameFieldList = listEntry.getValue();
                if (sameFieldList.size() > 1) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("变更的属性不能重复。", "ChangeApplySaveValidate_6", "tmc-am-business"));
                }
            }
            //校验当变更的属性为是否资金池账户为是时，归集母账户必填
            for (DynamicObject entry : entryEntity) {
                // Name and after value are lowercased so the literal comparisons ignore stored
                // case. The stream filters below compare the raw values, so a companion row is
                // found only when its property name, and any "true" or "false" value it is tested
                // for, are stored in lowercase.
                String changefield = entry.getString("e_changefield").toLowerCase();
                String afterchange = entry.getString("e_afterchange").toLowerCase();
                if ("ismoneypool".equals(changefield)) {
                    String beforeChange = entry.getString("e_beforechange");
                    // A missing before value becomes an empty string, so the rule fires only on an
                    // explicit "false" to "true" switch. A null before value never makes the
                    // companion fields required.
                    beforeChange = beforeChange == null ? "" : beforeChange.toLowerCase();
                    // Switching the money-pool flag on needs a masteraccount row and a level row,
                    // each with a non-empty after value. Each one that is missing adds its own
                    // message.
                    if ("false".equals(beforeChange) && "true".equals(afterchange)) {
                        List<DynamicObject> masterAccountList = entryEntity.stream()
                                .filter(i -> "masteraccount".equals(i.getString("e_changefield"))
                                        && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                .collect(Collectors.toList());
                        if (masterAccountList.isEmpty()) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("“是否资金池账户”由“否”变为“是”，需填写“归集母账户”的变更后值。", "ChangeApplySaveValidate_23", "tmc-am-business"));
                        }
                        //校验当变更的属性为是否资金池账户为是时，账户层级必填
                        List<DynamicObject> levelList = entryEntity.stream()
                                .filter(i -> "level".equals(i.getString("e_changefield"))
                                        && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                .collect(Collectors.toList());
                        if (levelList.isEmpty()) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("“是否资金池账户”由“否”变为“是”，需填写“账户层级”的变更后值。", "ChangeApplySaveValidate_24", "tmc-am-business"));
                        }
                    }
                }
            }
            // The affected accounts. Each account's stored flags are read once, and then every
            // change row is checked against them. With three accounts, a missing companion row can
            // be reported up to three times.
            DynamicObjectCollection accountEntryEntities = data.getDynamicObjectCollection("entryentity2");
            for (DynamicObject accountEntryEntity : accountEntryEntities) {
                // The three flags are read as strings and lowercased so they compare against
                // "true" and "false". They are the flags listed in the selector.
                DynamicObject bankAcct = accountEntryEntity.getDynamicObject("e_accountbank");
                //是否是银企联
                String issetbankinterfaceDb = bankAcct.getString("issetbankinterface").toLowerCase();
                //是否是网银功能
                String isopenbankDb = bankAcct.getString("isopenbank").toLowerCase();
                //是否是POS功能
                String isOpenPos = bankAcct.getString("isopenpos").toLowerCase();
                // Supplies the shared error texts used by the bank-interface and electronic
                // payment checks. A new one is made for each account.
                AmBizResource amBizResource = new AmBizResource();
                //结合账户当前状态逐条校验变更分录
                for (DynamicObject entry : entryEntity) {
                    // One else-if chain picks at most one rule per row by the lowercased property
                    // name. The decimal check after the chain still runs for every row.
                    String changefield = entry.getString("e_changefield").toLowerCase();
                    String afterchange = entry.getString("e_afterchange").toLowerCase();
                    // Turning the bank interface on while the account has it off needs a non-empty
                    // bankinterface row and a non-empty bebankfunc row. The account's current bank
                    // must also pass checkBeBank. Each failure is a separate message.
                    if ("issetbankinterface".equals(changefield) && "true".equals(afterchange) && "false".equals(issetbankinterfaceDb)) {
                        List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                .filter(i -> "bankinterface".equals(i.getString("e_changefield"))
                                        && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                .collect(Collectors.toList());
                        if (haveMustChangeField.isEmpty()) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("“开通银企接口”由否变为是，需选择银企接口。", "ChangeApplySaveValidate_0", "tmc-am-business"));
                        }
                        List<DynamicObject> haveBeBankFuncField = entryEntity.stream()
                                .filter(i -> "bebankfunc".equals(i.getString("e_changefield"))
                                        && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                .collect(Collectors.toList());
                        if (haveBeBankFuncField.isEmpty()) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("“开通银企接口”由否变为是，需选择银企功能。", "ChangeApplySaveValidate_4", "tmc-am-business"));
                        }
                        // Uses the bank currently on the account, not the value in any bank change
                        // row. The "bank" branch further down handles a new bank.
                        if (checkBeBank(bankAcct, bankAcct.getDynamicObject("bank").getLong("id"))) {
                            this.addErrorMessage(dataEntity, amBizResource.getErrorBebankLose());
                        }
                    } else if ("bebankfunc".equals(changefield)) {
                        if ("false".equals(issetbankinterfaceDb)) {
                            List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                    .filter(i -> "issetbankinterface".equals(i.getString("e_changefield"))
                                            && "true".equals(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            if (haveMustChangeField.isEmpty()) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前银行账户“开通银企接口”为否，无需变更银企功能。", "ChangeApplySaveValidate_1", "tmc-am-business"));
                            }
                        } else {
                            List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                    .filter(i -> "bebankfunc".equals(i.getString("e_changefield"))
                                            && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            List<DynamicObject> bankChangeField = entryEntity.stream()
                                    .filter(i -> "issetbankinterface".equals(i.getString("e_changefield"))
                                            && "false".equals(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            if (haveMustChangeField.isEmpty() && bankChangeField.isEmpty()) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前银行账户“开通银企接口”为是，需选择“银企功能”。", "ChangeApplySaveValidate_11", "tmc-am-business"));
                            }
                        }
                    } else if ("bankinterface".equals(changefield)) {
                        // Groups all account rows by the primary key of their bank, and more than
                        // one key means the batch spans banks. Example: two accounts at one bank
                        // and one at another give a map of size 2 and the message. Because this
                        // sits inside the per-account loop, the message is added once per account.
                        Map<Object, List<DynamicObject>> bankMap = accountEntryEntities.stream()
                                .collect(Collectors.groupingBy(o -> o.getDynamicObject("e_accountbank").getDynamicObject("bank").getPkValue()));
                        if (bankMap.size() > 1) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("批量变更“银企接口”时，变更账户的“开户行”需为同个银行。", "ChangeApplySaveValidate_5", "tmc-am-business"));
                        }
                        // Same on/off pattern as bebankfunc, applied here to the interface choice
                        // itself.
                        if ("false".equals(issetbankinterfaceDb)) {
                            List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                    .filter(i -> "issetbankinterface".equals(i.getString("e_changefield"))
                                            && "true".equals(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            if (haveMustChangeField.isEmpty()) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前银行账户“开通银企接口”为否，无需变更银企接口。", "ChangeApplySaveValidate_2", "tmc-am-business"));
                            }
                        } else {
                            List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                    .filter(i -> "bankinterface".equals(i.getString("e_changefield"))
                                            && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            List<DynamicObject> bankChangeField = entryEntity.stream()
                                    .filter(i -> "issetbankinterface".equals(i.getString("e_changefield"))
                                            && "false".equals(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            if (haveMustChangeField.isEmpty() && bankChangeField.isEmpty()) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前银行账户“开通银企接口”为是，需选择“银企接口”。", "ChangeApplySaveValidate_12", "tmc-am-business"));
                            }
                        }
                    } else if ("bankfunc".equals(changefield)) {
                        // Same pattern keyed on isopenbank. Online banking functions may change
                        // only if online banking is on or being turned on, and may be emptied only
                        // while it is being turned off.
                        if ("false".equals(isopenbankDb)) {
                            List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                    .filter(i -> "isopenbank".equals(i.getString("e_changefield"))
                                            && "true".equals(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            if (haveMustChangeField.isEmpty()) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前银行账户“开通网上银行”为否，无需变更网上银行功能。", "ChangeApplySaveValidate_3", "tmc-am-business"));
                            }
                        } else {
                            List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                    .filter(i -> "bankfunc".equals(i.getString("e_changefield"))
                                            && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            List<DynamicObject> bankChangeField = entryEntity.stream()
                                    .filter(i -> "isopenbank".equals(i.getString("e_changefield"))
                                            && "false".equals(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            if (haveMustChangeField.isEmpty() && bankChangeField.isEmpty()) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前银行账户“开通网上银行”为是，需选择“网上银行功能”。", "ChangeApplySaveValidate_13", "tmc-am-business"));
                            }
                        }
                    } else if ("isopenbank".equals(changefield) && "true".equals(afterchange) && "false".equals(isopenbankDb)) {
                        List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                .filter(i -> "bankfunc".equals(i.getString("e_changefield"))
                                        && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                .collect(Collectors.toList());
                        if (haveMustChangeField.isEmpty()) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("当前银行账户“开通网上银行”由否变为是，需选择“网上银行功能”。", "ChangeApplySaveValidate_10", "tmc-am-business"));
                        }
                    } else if ("poscount".equals(changefield)) {
                        if ("false".equals(isOpenPos)) {
                            List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                    .filter(i -> "isopenpos".equals(i.getString("e_changefield"))
                                            && "true".equals(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            if (haveMustChangeField.isEmpty()) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前银行账户“开通POS机”为否，无需变更“POS机办理台数”。", "ChangeApplySaveValidate_14", "tmc-am-business"));
                            }
                        } else {
                            List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                    .filter(i -> "poscount".equals(i.getString("e_changefield"))
                                            && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            List<DynamicObject> bankChangeField = entryEntity.stream()
                                    .filter(i -> "isopenpos".equals(i.getString("e_changefield"))
                                            && "false".equals(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            if (haveMustChangeField.isEmpty() && bankChangeField.isEmpty()) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前银行账户“开通POS机”为是，需选择“POS机办理台数”。", "ChangeApplySaveValidate_15", "tmc-am-business"));
                            }
                        }
                    } else if ("multigoods".equals(changefield)) {
                        if ("false".equals(isOpenPos)) {
                            List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                    .filter(i -> "isopenpos".equals(i.getString("e_changefield"))
                                            && "true".equals(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            if (haveMustChangeField.isEmpty()) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前银行账户“开通POS机”为“否”，无需变更“POS机关联信息”。", "ChangeApplySaveValidate_16", "tmc-am-business"));
                            }
                        } else {
                            List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                    .filter(i -> "multigoods".equals(i.getString("e_changefield"))
                                            && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            List<DynamicObject> bankChangeField = entryEntity.stream()
                                    .filter(i -> "isopenpos".equals(i.getString("e_changefield"))
                                            && "false".equals(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            if (haveMustChangeField.isEmpty() && bankChangeField.isEmpty()) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前银行账户“开通POS机”为是，需选择“POS机关联信息”。", "ChangeApplySaveValidate_17", "tmc-am-business"));
                            }
                        }
                    } else if ("enteraccount".equals(changefield)) {
                        if ("false".equals(isOpenPos)) {
                            List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                    .filter(i -> "isopenpos".equals(i.getString("e_changefield"))
                                            && "true".equals(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            if (haveMustChangeField.isEmpty()) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前银行账户“开通POS机”为“否”，无需变更“入账账号”。", "ChangeApplySaveValidate_18", "tmc-am-business"));
                            }
                        } else {
                            List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                    .filter(i -> "enteraccount".equals(i.getString("e_changefield"))
                                            && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            List<DynamicObject> bankChangeField = entryEntity.stream()
                                    .filter(i -> "isopenpos".equals(i.getString("e_changefield"))
                                            && "false".equals(i.getString("e_afterchange")))
                                    .collect(Collectors.toList());
                            if (haveMustChangeField.isEmpty() && bankChangeField.isEmpty()) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前银行账户“开通POS机”为是，需选择“入账账号”。", "ChangeApplySaveValidate_19", "tmc-am-business"));
                            }
                        }
                    } else if ("isopenpos".equals(changefield) && "true".equals(afterchange) && "false".equals(isOpenPos)) {
                        List<DynamicObject> haveMustChangeField = entryEntity.stream()
                                .filter(i -> "poscount".equals(i.getString("e_changefield"))
                                        && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                .collect(Collectors.toList());
                        if (haveMustChangeField.isEmpty()) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("当前银行账户“开通POS机”由“否”变为“是”，需选择“POS机办理台数”。", "ChangeApplySaveValidate_20", "tmc-am-business"));
                        }
                        haveMustChangeField = entryEntity.stream()
                                .filter(i -> "multigoods".equals(i.getString("e_changefield"))
                                        && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                .collect(Collectors.toList());
                        if (haveMustChangeField.isEmpty()) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("当前银行账户“开通POS机”由“否”变为“是”，需选择“POS机关联信息”。", "ChangeApplySaveValidate_21", "tmc-am-business"));
                        }
                        haveMustChangeField = entryEntity.stream()
                                .filter(i -> "enteraccount".equals(i.getString("e_changefield"))
                                        && EmptyUtil.isNoEmpty(i.getString("e_afterchange")))
                                .collect(Collectors.toList());
                        if (haveMustChangeField.isEmpty()) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("当前银行账户“开通POS机”由“否”变为“是”，需选择“入账账号”。", "ChangeApplySaveValidate_22", "tmc-am-business"));
                        }
                    } else if ("relatedsettleacct".equals(changefield)) {
                        // Runs only for accounts flagged iselecpayment. First, every account in
                        // the row's new related list that appears in the set the helper returns
                        // for this account is reported by its account number. Then the related
                        // accounts being removed are worked out and checked for open payment
                        // bills.
                        boolean elecPayment = bankAcct.getBoolean("iselecpayment");
                        if (elecPayment) {
                            Set<Long> acctSet = AccountBankHelper.getElecPaymentRelatedAcctIds(bankAcct.getLong("id"));
                            Set<Long> relatedSettleAcct = entry.getDynamicObjectCollection("e_relatedsettleacct").stream()
                                    .map(acct -> acct.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                            for (Long id : relatedSettleAcct) {
                                if (acctSet.contains(id)) {
                                    // The number shown in the message is read from am_accountbank
                                    // by id, with one query per conflicting account.
                                    DynamicObject settleAcct = QueryServiceHelper.queryOne("am_accountbank", "bankaccountnumber", new QFilter[]{new QFilter("id", "=", id)});
                                    this.addErrorMessage(dataEntity, amBizResource.getExistElecPaymentAcctUnClose(settleAcct.getString("bankaccountnumber")));
                                }
                            }
                            // Starts from the account's current related accounts and drops every
                            // one still in the new list, which leaves the ones being removed.
                            // Example: current {A, B, C} and new {B} leave {A, C}.
                            Set<Long> changeRelatedSettleAcct = bankAcct.getDynamicObjectCollection("relatedsettleacct").stream()
                                    .map(acct -> acct.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                            relatedSettleAcct.forEach(changeRelatedSettleAcct::remove);

                            // The same difference is taken on account numbers, because a payment
                            // bill can point at a removed account either by payer account id or by
                            // payee number.
                            Set<String> relatedSettleAcctNum = entry.getDynamicObjectCollection("e_relatedsettleacct").stream()
                                    .map(acct -> acct.getDynamicObject("fbasedataid").getString("bankaccountnumber")).collect(Collectors.toSet());
                            Set<String> changeRelatedSettleAcctNum = bankAcct.getDynamicObjectCollection("relatedsettleacct").stream()
                                    .map(acct -> acct.getDynamicObject("fbasedataid").getString("bankaccountnumber")).collect(Collectors.toSet());
                            relatedSettleAcctNum.forEach(changeRelatedSettleAcctNum::remove);

                            // A bill matches only if all three filters hold: payer account among
                            // the removed ids or payee number among the removed numbers, the given
                            // settlement type, and a bill status outside the listed codes. Any
                            // single match blocks the change.
                            boolean payBillExists = QueryServiceHelper.exists("cas_paybill", new QFilter[]{
                                            new QFilter("payeracctbank.id", "in", changeRelatedSettleAcct).or("payeebanknum", "in", changeRelatedSettleAcctNum),
                                            new QFilter("settletype.settlementtype", "=", "15"),
                                            new QFilter("billstatus", "not in", Arrays.asList("D", "G", "F", "H", "I", "J"))
                                    }
                            );
                            if (payBillExists) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前变更的“关联结算账户”中存在在途的数币存取单，请处理在途单据后再进行变更。", "ChangeApplySaveValidate_7", "tmc-am-business"));
                            }
                        }
                    } else if ("bank".equals(changefield)) {
                        // The new bank comes from the row's e_basedata. The check runs only when a
                        // bank is given and the account's interface flag parses as true;
                        // Boolean.parseBoolean accepts only "true", ignoring case.
                        DynamicObject bank = entry.getDynamicObject("e_basedata");
                        if (EmptyUtil.isNoEmpty(bank) && Boolean.parseBoolean(issetbankinterfaceDb)) {
                            if (checkBeBank(bankAcct, bank.getLong("id"))) {
                                this.addErrorMessage(dataEntity, amBizResource.getErrorBebankLose());
                            }
                        }
                    } else if ("mulstrategy".equals(changefield)) {
                        // The account's bank is loaded from cache as bd_finorginfo to reach
                        // finorgtype.type. If the account has no bank, a zero id is looked up, and
                        // the emptiness check that follows guards the type test.
                        DynamicObject bank = bankAcct.getDynamicObject("bank");
                        bank = BusinessDataServiceHelper.loadSingleFromCache(EmptyUtil.isNoEmpty(bank) ? bank.getPkValue() : Long.valueOf(0L), "bd_finorginfo");
                        // Only banks whose type equals the CLEARINGHOUSE enum value are blocked
                        // from changing mulstrategy. An empty type passes.
                        if (EmptyUtil.isNoEmpty(bank) && EmptyUtil.isNoEmpty(bank.getString("finorgtype.type")) &&
                                FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(bank.getString("finorgtype.type"))) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("“内部账户”不支持通过账户管理的变更申请直接变更“账户管理策略”，请通过内部金融管理处理。", "AM-E-564153", "tmc-am-business"));
                        }
                    } else if ("acctstyle".equals(changefield)) {
                        DynamicObject company = bankAcct.getDynamicObject("company");
                        long companyId = company.getLong("id");
                        // The one-basic-account rule is a per-company application parameter, and
                        // it is read only for acctstyle rows.
                        boolean isCheckOneBasic = AmParameterHelper.getAppBoolParameter(companyId, "ischeckonebasic");
                        // All three must hold: the new style is "basic" with case ignored, the
                        // company has ischeckonebasic on, and BankAcctHelper.checkOneBasicAccount
                        // reports a conflict for this account and company.
                        if ("basic".equalsIgnoreCase(afterchange) && isCheckOneBasic && BankAcctHelper.checkOneBasicAccount(bankAcct, companyId)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("该组织已存在一个基本存款账户，不可再新增/申请/发起变更。", "BankAcctBizResource_13", "tmc-am-common"));
                        }
                    }

                    //银行账户变更的其他字段校验
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("am_accountbank");
                    // A generic check for any row whose lowercased property name is a field of
                    // am_accountbank, whatever branch ran above. The metadata is fetched again for
                    // every row of every account.
                    if (dataEntityType != null && dataEntityType.getAllFields().containsKey(changefield)) {
                        //若变更字段的类型是数字型，只允许输入数字，若输入了汉字或是字母字符则弹框提示
                        if (EmptyUtil.isNoEmpty(afterchange)) {
                            // Only non-empty after values of decimal fields are parsed. Text,
                            // boolean and reference fields are not checked here.
                            DynamicProperty typeProperty = dataEntityType.getProperty(changefield);
                            if (typeProperty instanceof DecimalProp) {
                                try {
                                    // The parse only tests the text, and its result is not kept.
                                    // On failure the message is added and continue moves to the
                                    // next change row, which skips the range check.
                                    new BigDecimal(afterchange);
                                } catch (Exception e) {
                                    this.addErrorMessage(dataEntity,
                                            ResManager.loadKDString("变更字段“%s”不支持输入非数字类型的内容，请检查。", "ChangeApplySaveValidate_8", "tmc-am-business", typeProperty.getDisplayName()));
                                    continue;
                                }
                                // depositrate and agreementrate must lie in [0, 100], both ends
                                // included. compareTo ignores scale. Example: "100.00" passes,
                                // while "100.01" and "-0.5" each add the message.
                                if ("depositrate".equals(changefield) || "agreementrate".equals(changefield)) {
                                    //存款利率、协定利率范围:【0,100】
                                    BigDecimal decimal = new BigDecimal(afterchange);
                                    if (decimal.compareTo(BigDecimal.ZERO) < 0 || decimal.compareTo(Constants.ONE_HUNDRED) > 0) {
                                        this.addErrorMessage(dataEntity,
                                                ResManager.loadKDString("变更字段“%1$s”的值超出限定范围【0，100】。", "ChangeApplySaveValidate_9", "tmc-am-business", typeProperty.getDisplayName()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true, which makes the caller add getErrorBebankLose, only when all of these hold:
     * the account's finorgtype string is "0", the bank for bankId has no bebank, and the bank's
     * country is set and CountryHelper.isChina confirms it. Example: type "0", empty bebank and a
     * China country give true. A bank with a bebank, with no country, or outside China gives
     * false.
     */
    private boolean checkBeBank(DynamicObject bankAcct, Long bankId) {
        // Loads only id, bebank and country for the given bank.
        DynamicObject bank = BusinessDataServiceHelper.loadSingle("bd_finorginfo",
                "id, bebank, country", new QFilter[]{new QFilter("id", "=", bankId)});
        DynamicObject beBank = bank.getDynamicObject("bebank");
        DynamicObject country = bank.getDynamicObject("country");
        String type = bankAcct.getString("finorgtype");
        // This reduces to "country missing or not China", and the return negates it, so a set
        // China country is required for a true result.
        boolean isNullOrNotChina = ((country == null) || (country != null && !CountryHelper.isChina(country)));
        return "0".equalsIgnoreCase(type) && EmptyUtil.isEmpty(beBank) && !isNullOrNotChina ;
    }

}
