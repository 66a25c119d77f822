/*
 * Bank-account side effects shared by the operations: the settlement accounts bound to a company's
 * electronic-receipt accounts, deleting generated acceptance bills and setting inner-account status.
 */
package kd.tmc.am.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;

/**
 * Stateless static helpers; every call goes straight to the data services and saves or deletes at
 * once, so callers get no batching or rollback from this class.
 */
public class AccountBankHelper {

    private static final String ACCOUNT_BANK = "am_accountbank";

    /**
     * 同公司其他未关闭电子回单账户已绑定的结算账户id (settlement accounts already bound to the
     * company's other open e-receipt accounts); empty when the account isn't found.
     */
    public static Set<Long> getElecPaymentRelatedAcctIds(long acctId) {
        // A set, so a settlement account bound to several other e-receipt accounts is reported
        // once.
        Set<Long> ids = new HashSet<>();
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(acctId, ACCOUNT_BANK);
        if (acct == null) {
            return ids;
        }
        // Four filters together: same company as the given account, e-receipt flag on, status not
        // closed, and not the account itself. For a company with accounts 1, 2 and 3 where 2 is
        // closed, asking for 1 returns only the ids bound to 3.
        DynamicObject[] others = BusinessDataServiceHelper.load(ACCOUNT_BANK, "id,relatedsettleacct", new QFilter[]{
                new QFilter("company", "=", acct.getLong("company_id")),
                new QFilter("iselecpayment", "=", Boolean.TRUE),
                new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue()),
                new QFilter("id", "!=", acctId)});
        for (DynamicObject other : others) {
            for (DynamicObject row : other.getDynamicObjectCollection("relatedsettleacct")) {
                long id = row.getLong("fbasedataid_id");
                // Rows whose base data is empty read as 0 and are skipped.
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** 删除内部账户受理单 (delete the ifm_accountacceptancebill records with these ids). */
    public static void deleteIfmInnerBill(Set<Long> ids) {
        // Returns before the delete when nothing is given, so the "in" filter is never built from
        // null or an empty set.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("ifm_accountacceptancebill", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** 更新单据账户对应内部户的状态 (set acctstatus of each bill's account's inner account). */
    public static void updateInnerAcctStatus(DynamicObject[] closeBills, String status) {
        // Keyed by inner-account id in first-seen order, so several bills on the same inner
        // account load and set it once and it is saved once.
        Map<Long, DynamicObject> innerAccts = new LinkedHashMap<>();
        for (DynamicObject bill : closeBills) {
            DynamicObject acct = bill.getDynamicObject("accountbank");
            // A bill without an account, or an account without an inner account, gives 0 and is
            // skipped.
            long innerId = acct == null ? 0L : acct.getLong("inneracct_id");
            if (innerId == 0L || innerAccts.containsKey(innerId)) {
                continue;
            }
            DynamicObject inner = BusinessDataServiceHelper.loadSingle(innerId, "ifm_inneracct");
            // An inner account that can't be loaded is dropped without error.
            if (inner != null) {
                inner.set("acctstatus", status);
                innerAccts.put(innerId, inner);
            }
        }
        // One batch save of all loaded inner accounts, and no save call at all when none was
        // found.
        if (!innerAccts.isEmpty()) {
            List<DynamicObject> list = new ArrayList<>(innerAccts.values());
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }
}
