/*
 * Error codes of bank account changes, used with AmException.
 */
package kd.tmc.am.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Each getter builds a new ErrorCode on every call and resolves its message through ResManager at
 * that moment, so the text follows the current language.
 */
public class BankAcctErrorCode {

    /**
     * Resource project under which ResManager looks up the keys.
     */
    private static final String PROJECT = "tmc-am-common";

    public BankAcctErrorCode() {
    }

    // 变更申请不能批量跨公司
    public ErrorCode NOT_SUPPORT_BATCH() {
        return new ErrorCode("AM-BANKACCT-001", ResManager.loadKDString(
                "所选银行账户属于不同公司，变更申请不能跨公司批量发起。", "BankAcctErrorCode_1", PROJECT));
    }

    // 公司未开启允许同时变更多个账户的参数
    public ErrorCode BATCH_COMPANY_NO_PARAM(String bankAccountNumber, String companyName) {
        // Arguments fill the placeholders in order: %1$s takes the account number, %2$s the
        // company name.
        return new ErrorCode("AM-BANKACCT-002", ResManager.loadKDString(
                "银行账户%1$s所属公司%2$s未开启允许同时变更多个银行账户的参数，不能批量发起变更。",
                "BankAcctErrorCode_2", PROJECT, bankAccountNumber, companyName));
    }
}
