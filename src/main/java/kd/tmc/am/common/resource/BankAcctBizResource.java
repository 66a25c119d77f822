/*
 * Messages of the bank account validators. Getters taking a bill number name it in the message;
 * getMultiinacctError and getMultioutacctError return templates with one %s that the caller fills in.
 */
package kd.tmc.am.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each getter resolves its text through ResManager under a BankAcctBizResource key at call time.
 */
public class BankAcctBizResource {

    private static final String PROJECT = "tmc-am-common";

    public BankAcctBizResource() {
    }

    /**
     * For a basic account already present in the company; the save and change tests both expect
     * this text.
     */
    public String getExistBasicAccount() {
        return ResManager.loadKDString("该公司已存在基本存款账户。", "BankAcctBizResource_1", PROJECT);
    }

    /**
     * For a batch that itself holds more than one basic account of one company, as opposed to one
     * already stored.
     */
    public String getExistBasicAccount2() {
        return ResManager.loadKDString("同一公司只能有一个基本存款账户，本次保存的账户中有多个。", "BankAcctBizResource_2", PROJECT);
    }

    public String getCurrencyChangeError() {
        return ResManager.loadKDString("当前银行账户已被引用，不能删除已有币种。", "BankAcctBizResource_3", PROJECT);
    }

    public String getCurrencyError() {
        return ResManager.loadKDString("币种不能为空。", "BankAcctBizResource_4", PROJECT);
    }

    public String getDefCurrError() {
        return ResManager.loadKDString("默认币种不能为空。", "BankAcctBizResource_5", PROJECT);
    }

    /**
     * The bill number fills %s, e.g. KH-01 in the save test, which expects the pay, receive and
     * repeated-number texts together for one open application.
     */
    public String getExistDefaultPay(String billNo) {
        return ResManager.loadKDString("已存在默认付款账户的开户申请单%s。", "BankAcctBizResource_6", PROJECT, billNo);
    }

    public String getExistDefaultRec(String billNo) {
        return ResManager.loadKDString("已存在默认收款账户的开户申请单%s。", "BankAcctBizResource_7", PROJECT, billNo);
    }

    public String getExistRepeatNumber(String billNo) {
        return ResManager.loadKDString("开户申请单%s已使用相同的银行账号。", "BankAcctBizResource_8", PROJECT, billNo);
    }

    public String getMultiinacctError() {
        return ResManager.loadKDString("该公司已存在默认收款账户%s。", "BankAcctBizResource_9", PROJECT);
    }

    /**
     * The %s takes the existing default pay account's number, e.g. 6222001 in the save test.
     */
    public String getMultioutacctError() {
        return ResManager.loadKDString("该公司已存在默认付款账户%s。", "BankAcctBizResource_10", PROJECT);
    }

    public String getOpendateError() {
        // Text: the opening date may not be later than the current date; the save test expects it
        // for an opening date in the future.
        return ResManager.loadKDString("开户日期不能晚于当前日期。", "BankAcctBizResource_11", PROJECT);
    }
}
