/*
 * Checks on bank accounts (am_accountbank) used by the save, change, delete and opening validators:
 * proxy inquiry, the one-basic-account rule, in-progress management transfers and references from
 * business bills.
 */
package kd.tmc.am.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.enums.OpenAcctBillStatusEnum;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class BankAcctHelper {

    private static final String BASIC = "basic";

    /** 开通银企接口且银企功能含代理查询 (interface on and bebankfunc contains proxyinquiry). */
    public static boolean checkProxyAccount(DynamicObject acct) {
        String beBankFunc = acct.getString("bebankfunc");
        return acct.getBoolean("issetbankinterface") && beBankFunc != null && beBankFunc.contains("proxyinquiry");
    }

    /** 公司下是否已有其他未关闭的基本存款账户 (another non-closed basic account of the company). */
    public static boolean isExistBasicAccount(long companyId, long excludeId) {
        return QueryServiceHelper.exists("am_accountbank", new QFilter[]{
                new QFilter("company", "=", companyId),
                new QFilter("acctstyle", "=", BASIC),
                new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue()),
                new QFilter("id", "!=", excludeId)});
    }

    /** 已有基本户，或有在途的基本户开户申请 (true means a conflict); obj itself is left out. */
    public static boolean checkOneBasicAccount(DynamicObject obj, long companyId) {
        long selfId = obj.getLong("id");
        if (isExistBasicAccount(companyId, selfId)) {
            return true;
        }
        return QueryServiceHelper.exists("am_accopenbill", new QFilter[]{
                new QFilter("company", "=", companyId),
                new QFilter("acctstyle", "=", BASIC),
                new QFilter("billstatus", "in", Arrays.asList(OpenAcctBillStatusEnum.A.getValue(),
                        OpenAcctBillStatusEnum.B.getValue(), OpenAcctBillStatusEnum.H.getValue(),
                        OpenAcctBillStatusEnum.R.getValue())),
                new QFilter("id", "!=", selfId)});
    }

    /** 是否存在未审核的管理权转让单 (an unaudited management-transfer bill for the account). */
    public static boolean existUnAuditAccountManageTransfer(Object acctPk) {
        return QueryServiceHelper.exists("am_managetransferbill", new QFilter[]{
                new QFilter("accountbank", "=", acctPk),
                new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())});
    }

    /** 账户是否已被业务单据引用 (a payment bill pays from the account). */
    public static boolean isRefrenced(Object acctPk) {
        return QueryServiceHelper.exists("cas_paybill", new QFilter[]{new QFilter("payeracctbank", "=", acctPk)});
    }
}
