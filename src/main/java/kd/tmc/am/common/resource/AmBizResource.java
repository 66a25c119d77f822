/*
 * Messages of the account management validators. Getters taking a bill or account number name it in
 * the message; getFinOrgError, getMultiinacctError and getMultioutacctError return templates with
 * one %s that the caller fills in.
 */
package kd.tmc.am.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * Every getter resolves its text through ResManager at call time under its own key, so a
 * translation is tied to the key, not to the Chinese text.
 */
public class AmBizResource {

    /**
     * Resource project shared with the other message classes of this module.
     */
    private static final String PROJECT = "tmc-am-common";

    public AmBizResource() {
    }

    /**
     * Text: the close date must be later than the opening date.
     */
    public String getCloseDatefVal() {
        return ResManager.loadKDString("关闭日期必须晚于开户日期。", "AmBizResource_1", PROJECT);
    }

    public String getContMultipleSelectCurrency() {
        return ResManager.loadKDString("清算行，币种只能选择一个。", "AmBizResource_2", PROJECT);
    }

    /**
     * Text: an account whose opening bank comes from the fund platform may not be deleted; the
     * delete test expects it for record 2001.
     */
    public String getDeleteAcctError() {
        return ResManager.loadKDString("资金平台来的开户行禁止删除账户。", "AmBizResource_3", PROJECT);
    }

    /**
     * Text: the organisation's parameters don't allow deleting bank accounts; the delete test
     * expects it for 2001 and 2002.
     */
    public String getDeleteOrgError() {
        return ResManager.loadKDString("当前组织参数不允许删除银行账户。", "AmBizResource_4", PROJECT);
    }

    public String getErrorBankFunc() {
        return ResManager.loadKDString("开通银企接口时，银企功能不能为空。", "AmBizResource_5", PROJECT);
    }

    public String getErrorBankInterface() {
        return ResManager.loadKDString("开通银企接口时，银企接口不能为空。", "AmBizResource_6", PROJECT);
    }

    /**
     * Text: with the bank interface on, a domestic financial institution must have a linked bank.
     */
    public String getErrorBebankLose() {
        return ResManager.loadKDString("开通银企时，境内金融机构必须有过档银行。", "AmBizResource_7", PROJECT);
    }

    public String getErrorDirecTopen() {
        return ResManager.loadKDString("当前组织不允许直接开户，请通过开户申请开户。", "AmBizResource_8", PROJECT);
    }

    /**
     * The bill number fills the single %s; the save test expects it with bill KH-01.
     */
    public String getExistDefaultPay(String billNo) {
        return ResManager.loadKDString("已存在默认付款账户的开户申请单%s。", "AmBizResource_9", PROJECT, billNo);
    }

    public String getExistDefaultRec(String billNo) {
        return ResManager.loadKDString("已存在默认收款账户的开户申请单%s。", "AmBizResource_10", PROJECT, billNo);
    }

    public String getExistElecPaymentAcctUnClose(String acctNo) {
        return ResManager.loadKDString("结算账户%s关联的电子回单账户未关闭。", "AmBizResource_11", PROJECT, acctNo);
    }

    /**
     * Same wording as BankAcctBizResource_8 but a separate key, so changing one text leaves the
     * other as it is.
     */
    public String getExistRepeatNumber(String billNo) {
        return ResManager.loadKDString("开户申请单%s已使用相同的银行账号。", "AmBizResource_12", PROJECT, billNo);
    }

    /**
     * Returned with its %s unfilled; the opening bank's name goes there.
     */
    public String getFinOrgError() {
        return ResManager.loadKDString("开户行%s的省份或城市不能为空。", "AmBizResource_13", PROJECT);
    }

    /**
     * The %s takes the existing default receiving account's number.
     */
    public String getMultiinacctError() {
        return ResManager.loadKDString("该公司已存在默认收款账户%s。", "AmBizResource_14", PROJECT);
    }

    public String getMultioutacctError() {
        return ResManager.loadKDString("该公司已存在默认付款账户%s。", "AmBizResource_15", PROJECT);
    }

    /**
     * Text: a proxy-inquiry row may not leave both the query account and the payment account
     * empty.
     */
    public String getMustInputProxyRowInfo() {
        return ResManager.loadKDString("代理查询分录的查询账户和付款账户不能都为空。", "AmBizResource_16", PROJECT);
    }

    public String getOpenacctAcctnumless() {
        return ResManager.loadKDString("银行账号不能为空。", "AmBizResource_17", PROJECT);
    }

    public String getOpenacctManagecurrless() {
        return ResManager.loadKDString("管理币种不能为空。", "AmBizResource_18", PROJECT);
    }

    public String getOpenacctManagerless() {
        return ResManager.loadKDString("账户管理人不能为空。", "AmBizResource_19", PROJECT);
    }

    public String getOpenacctNameless() {
        return ResManager.loadKDString("账户名称不能为空。", "AmBizResource_20", PROJECT);
    }

    public String getOpenacctOpendateless() {
        return ResManager.loadKDString("开户日期不能为空。", "AmBizResource_21", PROJECT);
    }

    public String getOpenacctRepeatacct() {
        return ResManager.loadKDString("已存在相同银行账号的银行账户。", "AmBizResource_22", PROJECT);
    }

    /**
     * Says "not later than today", while BankAcctBizResource_11 says "not later than the current
     * date"; the save test expects the BankAcctBizResource wording.
     */
    public String getOpendateError() {
        return ResManager.loadKDString("开户日期不能晚于今天。", "AmBizResource_23", PROJECT);
    }
}
