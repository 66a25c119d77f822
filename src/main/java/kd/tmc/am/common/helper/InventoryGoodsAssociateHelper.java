/*
 * Links between bank accounts and inventory goods. An account names goods by number: the goods of
 * its net-bank grant rows and the numbers of its signet rows. A good (am_inventorygoodmanager), or a
 * hold-goods detail row (am_holdgoodsinfos.objectdetail), records each linked account as an
 * "entryentity" row of type "A" (billinfo = account number, billid = account id as text).
 */
package kd.tmc.am.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Two target entities share the same code path, chosen by the detail argument: with null the good
 * record itself holds the link rows, with DETAIL each objectdetail row of a hold-goods record
 * does. Each public method loads what it needs, edits the records in memory and saves only the
 * changed ones in one batch.
 */
public class InventoryGoodsAssociateHelper {

    private static final String GOODS = "am_inventorygoodmanager";
    private static final String HOLD_GOODS = "am_holdgoodsinfos";
    private static final String ACCOUNT_BANK = "am_accountbank";
    private static final String DETAIL = "objectdetail";
    private static final String LINKS = "entryentity";
    private static final String GRANTS = "netbankgrantentity";
    /** 关联类型：银行账户 (association type of a bank account). */
    private static final String ACCT_TYPE = "A";

    /** 解除实物与这些账户的关联 (remove the accounts' links from every good). */
    public static void clearAssociate(DynamicObject[] accts) {
        // Null detail: the link rows sit directly on each good.
        clear(GOODS, null, accts);
    }

    /** 解除持有实物明细与这些账户的关联 (the same for hold-goods detail rows). */
    public static void clearHoldGoodsInfoAssociate(DynamicObject[] accts) {
        clear(HOLD_GOODS, DETAIL, accts);
    }

    /** 重新关联账户所列的实物 (link each account to the goods it names). */
    public static void writeBackAssociate(DynamicObject[] accts) {
        // Goods are matched by their own number field against the numbers the account names.
        writeBack(GOODS, null, "number", accts);
    }

    /** 重新关联账户所列的持有实物明细 (the same for hold-goods detail rows, by objectno). */
    public static void writeBackHoldGoodsInfoAssociate(DynamicObject[] accts) {
        writeBack(HOLD_GOODS, DETAIL, "objectno", accts);
    }

    /** 将实物关联到对应的银行账户 (add a net-bank grant row for the good to each linked account). */
    public static void syncGoodsToBankAccount(DynamicObject[] goods) {
        // Keyed by account id, so an account linked from several goods is edited on one loaded
        // copy and saved once; goods 7001 and 7002 both linking account 1001 add two grant rows to
        // the same object.
        Map<Long, DynamicObject> changed = new LinkedHashMap<>();
        for (DynamicObject good : goods) {
            long goodsId = good.getLong("id");
            // Goods not yet saved (id 0) have nothing to link to and are skipped.
            if (goodsId == 0L) {
                continue;
            }
            for (DynamicObject link : good.getDynamicObjectCollection(LINKS)) {
                String billId = link.getString("billid").trim();
                // Only type "A" rows whose trimmed billid is all digits go on, so Long.valueOf
                // below cannot fail on blank or text values.
                if (!ACCT_TYPE.equals(link.getString("associatedtype")) || !billId.matches("\\d+")) {
                    continue;
                }
                Long acctId = Long.valueOf(billId);
                DynamicObject acct = changed.containsKey(acctId) ? changed.get(acctId)
                        : BusinessDataServiceHelper.loadSingle(acctId, ACCOUNT_BANK);
                if (acct == null) {
                    continue;
                }
                DynamicObjectCollection grants = acct.getDynamicObjectCollection(GRANTS);
                // A grant row is added only when none already points to this good, so running the
                // sync again adds nothing.
                if (grants.stream().noneMatch(row -> row.getLong("goods_id") == goodsId)) {
                    grants.addNew().set("goods", goodsId);
                    changed.put(acctId, acct);
                }
            }
        }
        save(new ArrayList<>(changed.values()));
    }

    /** 清除账户网银授权分录中的这些实物 (works from the goods' ids only). */
    public static void removeGoodsFromBankAccount(List<DynamicObject> goods) {
        Set<Long> goodsIds = new HashSet<>();
        for (DynamicObject good : goods) {
            goodsIds.add(good.getLong("id"));
        }
        // Drops 0 so unsaved goods never match grant rows with an empty goods field.
        goodsIds.remove(0L);
        if (goodsIds.isEmpty()) {
            return;
        }
        // Only accounts with a grant row for one of these goods are loaded, with just the id and
        // the grant goods field.
        DynamicObject[] accts = BusinessDataServiceHelper.load(ACCOUNT_BANK, "id," + GRANTS + ".goods",
                new QFilter[]{new QFilter(GRANTS + ".goods", "in", goodsIds)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject acct : accts) {
            DynamicObjectCollection grants = acct.getDynamicObjectCollection(GRANTS);
            // removeIf reports whether any row went; only then are the rows renumbered and the
            // account saved.
            if (grants.removeIf(row -> goodsIds.contains(row.getLong("goods_id")))) {
                renumber(grants);
                changed.add(acct);
            }
        }
        save(changed);
    }

    /** 删除记录（或其明细行）中这些账户的关联行 */
    private static void clear(String entity, String detail, DynamicObject[] accts) {
        // Ids are kept as text because link rows store billid as a string.
        Set<String> acctIds = new HashSet<>();
        for (DynamicObject acct : accts) {
            if (acct.getPkValue() != null) {
                acctIds.add(String.valueOf(acct.getPkValue()));
            }
        }
        if (acctIds.isEmpty()) {
            return;
        }
        // path() gives "entryentity.billid" for goods and "objectdetail.entryentity.billid" for
        // hold goods, so the query finds every record with a link row naming one of the accounts.
        DynamicObject[] records = BusinessDataServiceHelper.load(entity, "id",
                new QFilter[]{new QFilter(path(detail, LINKS + ".billid"), "in", acctIds)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject record : records) {
            boolean dirty = false;
            for (DynamicObject holder : holders(record, detail)) {
                for (String acctId : acctIds) {
                    // The non-short-circuit |= runs relink for every account id, and any single
                    // removal marks the record as changed.
                    dirty |= relink(holder.getDynamicObjectCollection(LINKS), acctId, null, false);
                }
            }
            if (dirty) {
                changed.add(record);
            }
        }
        save(changed);
    }

    /** 为账户所列编号的记录（或明细行）补上关联行 */
    private static void writeBack(String entity, String detail, String numberField, DynamicObject[] accts) {
        // 调用方可能只加载了部分字段，按id从库中重新加载账户
        Map<DynamicObject, Set<String>> named = new LinkedHashMap<>();
        // The union of all numbers drives the query; the per-account map decides which accounts
        // get linked to which holder.
        Set<String> allNumbers = new HashSet<>();
        for (DynamicObject acct : accts) {
            DynamicObject full = acct.getPkValue() == null ? null
                    : BusinessDataServiceHelper.loadSingle(acct.getPkValue(), ACCOUNT_BANK);
            // An unsaved account, one that can't be reloaded, or one naming no numbers is left out
            // of the map.
            Set<String> numbers = full == null ? Collections.emptySet() : namedNumbers(full);
            if (!numbers.isEmpty()) {
                named.put(full, numbers);
                allNumbers.addAll(numbers);
            }
        }
        // Nothing named means no query and no save.
        if (allNumbers.isEmpty()) {
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(entity, "id",
                new QFilter[]{new QFilter(path(detail, numberField), "in", allNumbers)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject record : records) {
            boolean dirty = false;
            for (DynamicObject holder : holders(record, detail)) {
                String number = holder.getString(numberField);
                for (Map.Entry<DynamicObject, Set<String>> e : named.entrySet()) {
                    // Every account naming the holder's number is linked, so a number named by two
                    // accounts gets two link rows.
                    if (e.getValue().contains(number)) {
                        DynamicObject acct = e.getKey();
                        // The new link row takes the account number as billinfo and the account id
                        // as text as billid.
                        dirty |= relink(holder.getDynamicObjectCollection(LINKS), String.valueOf(acct.getPkValue()),
                                acct.getString("bankaccountnumber"), true);
                    }
                }
            }
            if (dirty) {
                changed.add(record);
            }
        }
        save(changed);
    }

    /** 账户所列的实物编号：网银授权分录的实物编号及印鉴分录的印鉴编号 */
    private static Set<String> namedNumbers(DynamicObject acct) {
        // A set, so a number named by both a grant row and a signet row counts once.
        Set<String> numbers = new HashSet<>();
        for (DynamicObject row : acct.getDynamicObjectCollection(GRANTS)) {
            DynamicObject good = row.getDynamicObject("goods");
            if (good != null) {
                numbers.add(good.getString("number"));
            }
        }
        for (DynamicObject row : acct.getDynamicObjectCollection("entrysignetentity")) {
            numbers.add(row.getString("signetnumber"));
        }
        // Dropping null and "" stops accounts with blank numbers from matching records whose
        // number is also blank.
        numbers.remove(null);
        numbers.remove("");
        return numbers;
    }

    /** 增加（add）或删除账户的 "A" 关联行，返回是否有变化 (adds or removes an account's link row). */
    private static boolean relink(DynamicObjectCollection links, String acctId, String billInfo, boolean add) {
        boolean linked = links.stream().anyMatch(row -> isAcctLink(row, acctId));
        // Adding an existing link or removing an absent one changes nothing and returns false,
        // which keeps both callers idempotent.
        if (add == linked) {
            return false;
        }
        if (add) {
            DynamicObject row = links.addNew();
            row.set("associatedtype", ACCT_TYPE);
            row.set("billinfo", billInfo);
            row.set("billid", acctId);
        } else {
            // Removes every matching row, duplicates included, then closes the gaps in seq.
            links.removeIf(row -> isAcctLink(row, acctId));
            renumber(links);
        }
        return true;
    }

    private static boolean isAcctLink(DynamicObject row, String acctId) {
        // Both type and billid must match; a row of another type with the same billid is kept.
        return ACCT_TYPE.equals(row.getString("associatedtype")) && acctId.equals(row.getString("billid"));
    }

    /** 关联行的持有者：记录本身，或其各明细行 */
    private static List<DynamicObject> holders(DynamicObject record, String detail) {
        // For hold goods every detail row of the record is a holder, even rows whose number
        // doesn't match.
        return detail == null ? Collections.singletonList(record) : record.getDynamicObjectCollection(detail);
    }

    private static String path(String detail, String field) {
        return detail == null ? field : detail + "." + field;
    }

    /** 删除行后重排分录序号 (renumber seq after removing rows). */
    private static void renumber(DynamicObjectCollection rows) {
        // seq runs from 1 without gaps: rows numbered 1, 2, 3 with row 2 removed become 1 and 2.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    private static void save(List<DynamicObject> records) {
        // An empty list skips the save call.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }
}
