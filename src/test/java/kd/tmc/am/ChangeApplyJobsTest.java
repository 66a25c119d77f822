/*
 * Drives the account change application through save, submit and audit. Each run builds an
 * argument array of op, entity, operation and ids, passes it to Jobs.run with the shared data file
 * and an optional JSON patch, and asserts on the report text that comes back. The stored data are
 * the same for every test, so the patch is the only thing that differs between them. bill5002
 * builds the patch shape that most audit tests need. Fixed reports are compared whole. Long audit
 * reports are checked by prefix, fragment or suffix, with the full output passed as the assertion
 * message.
 */
package kd.tmc.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Account change application (am_changeapply): save, submit and audit. */
class ChangeApplyJobsTest {

    /**
     * Data set loaded by every run in this class; tests differ only in patch, operation and ids.
     */
    private static final String DATA = "changeapply.json";

    /**
     * The first three slots hold the word op, the entity and the operation, and the ids fill the
     * rest in order, so three ids give an array of six. Tests pass null as the patch when the
     * stored data suffice.
     */
    private static String run(String patch, String op, String... ids) {
        String[] args = new String[3 + ids.length];
        args[0] = "op";
        args[1] = "am_changeapply";
        args[2] = op;
        System.arraycopy(ids, 0, args, 3, ids.length);
        return Jobs.run(DATA, patch, args);
    }

    /** A patch that changes these stored accounts and gives bill 5002 these change rows and accounts. */
    private static String bill5002(String accountRecords, String rows, String accounts) {
        // Builds the JSON by plain concatenation with no escaping, so callers must pass ready-made
        // JSON fragments. An empty fragment gives an empty array, so no account record is changed.
        return "{\"records\":{\"am_accountbank\":[" + accountRecords + "],\"am_changeapply\":[{\"id\":5002,\"entryentity\":["
                + rows + "],\"entryentity2\":[" + accounts + "]}]}}";
    }

    @Test
    void saveKeepsAValidBillAndReportsEveryBrokenRule() {
        // 5001 is absent from the report, so it passes. One record can break several rules, and
        // every broken rule gets its own line rather than only the first.
        assertEquals("operation save on am_changeapply: failed\n"
                + "  record 5003: 变更的属性不能重复。\n"
                + "  record 5003: “是否资金池账户”由“否”变为“是”，需填写“归集母账户”的变更后值。\n"
                + "  record 5003: “是否资金池账户”由“否”变为“是”，需填写“账户层级”的变更后值。\n"
                + "  record 5003: 当前银行账户“开通网上银行”为否，无需变更网上银行功能。\n"
                + "  record 5003: 当前变更的“关联结算账户”中存在在途的数币存取单，请处理在途单据后再进行变更。\n"
                + "  record 5003: 变更字段“存款利率”不支持输入非数字类型的内容，请检查。\n"
                + "  record 5003: 变更字段“协定利率”的值超出限定范围【0，100】。\n"
                + "  record 5004: 该组织已存在一个基本存款账户，不可再新增/申请/发起变更。\n"
                + "  record 5004: “内部账户”不支持通过账户管理的变更申请直接变更“账户管理策略”，请通过内部金融管理处理。\n",
                run(null, "save", "5001", "5003", "5004"));
    }

    @Test
    void saveChecksInterfaceSwitchAndBankFunctions() {
        // Account 1002 gets bank 302. Bill 5005 switches the interface on without naming an
        // interface or functions, and bill 5004 changes bank functions on account 1003.
        String out = run("{\"records\":{\"am_accountbank\":[{\"id\":1002,\"bank\":302}],\"am_changeapply\":["
                + "{\"id\":5005,\"entryentity\":[{\"e_changefield\":\"issetbankinterface\",\"e_afterchange\":\"true\"}]},"
                + "{\"id\":5004,\"entryentity\":[{\"e_changefield\":\"bebankfunc\",\"e_afterchange\":\"query\"}],"
                + "\"entryentity2\":[{\"e_accountbank\":1003}]}]}}", "save", "5004", "5005");
        assertEquals("operation save on am_changeapply: failed\n"
                + "  record 5004: 当前银行账户“开通银企接口”为否，无需变更银企功能。\n"
                + "  record 5005: “开通银企接口”由否变为是，需选择银企接口。\n"
                + "  record 5005: “开通银企接口”由否变为是，需选择银企功能。\n"
                + "  record 5005: 开通银企时，境内金融机构必须有过档银行。\n", out);
    }

    @Test
    void saveRulesOnBasicAccountsAndPayBillsFollowCompanyAndBillStatus() {
        // company 10 has a basic account but no ischeckonebasic; a finished pay bill no longer blocks
        String out = run("{\"records\":{\"cas_paybill\":[{\"id\":6001,\"billstatus\":\"D\"}],\"am_changeapply\":[{\"id\":5004,"
                + "\"entryentity2\":[{\"e_accountbank\":1002},{\"e_accountbank\":1003}]}]}}", "save", "5003", "5004");
        // Neither rule fires for 5004 once pay bill 6001 is in status D. 5003 still fails on its
        // duplicated change field, so the other bill in the run is still reported.
        assertFalse(out.contains("record 5004"), out);
        assertFalse(out.contains("数币存取单"), out);
        assertTrue(out.contains("record 5003: 变更的属性不能重复。"), out);
    }

    @Test
    void submitRefusesAnEmptyBill() {
        // Only 5005 is reported, so the stored bills 5001 and 5002 each carry at least one change
        // row and 5005 carries none.
        assertEquals("operation submit on am_changeapply: failed\n  record 5005: 请至少录入一项需要变更的内容。\n",
                run(null, "submit", "5001", "5002", "5005"));
    }

    @Test
    void submitChecksProxyRowsAndSpacesInNumbers() {
        // Account 1003's number gets a space. Bill 5001 gets a proxy row with neither a query nor
        // a pay account, and bill 5002 gets a proxy row that has a query account.
        String out = run("{\"records\":{\"am_accountbank\":[{\"id\":1003,\"bankaccountnumber\":\"6222 003\"}],\"am_changeapply\":["
                + "{\"id\":5001,\"proxyentry\":[{\"p_bankaccount\":1002,\"p_currency\":1}]},"
                + "{\"id\":5002,\"proxyentry\":[{\"p_bankaccount\":2001,\"p_currency\":1,\"p_queryaccount\":\"Q\"}]}]}}",
                "submit", "5001", "5002");
        // The space-in-number error for 5001 comes after 5002's proxy error, so the number check
        // is reported after the proxy-row checks of every bill.
        assertEquals("operation submit on am_changeapply: failed\n"
                + "  record 5001: 代理查询分录的查询账户和付款账户不能都为空。\n"
                + "  record 5001: 账号“6222 003”开通银行功能包含“代理查询”功能，“代理/查询账号”、“直联付款账号”不能同时为空。\n"
                + "  record 5002: 变更后银企功能不包含代理查询，“代理/直联账号设置”无需设置，请检查相关配置。\n"
                + "  record 5001: 银行账号包含非法字符，开通银企接口的银行账号不允许存在空格。\n", out);
        // without the changed currency list, a proxy row is checked against the account's own currencies
        out = run("{\"records\":{\"am_changeapply\":[{\"id\":5001,\"entryentity\":[{\"e_changefield\":\"issetbankinterface\","
                + "\"e_afterchange\":\"true\"},{\"e_changefield\":\"bebankfunc\",\"e_afterchange\":\"proxyinquiry\"}]}]}}", "submit", "5001");
        assertEquals("operation submit on am_changeapply: failed\n  record 5001: 账户没有币种“美元”信息，请修改代理查询信息。\n", out);
        // no proxy rows once the change turns the interface off, or turns it on but drops proxy inquiry
        out = run("{\"records\":{\"am_accountbank\":[{\"id\":1002,\"bebankfunc\":\"query,proxyinquiry\"}],\"am_changeapply\":["
                + "{\"id\":5002,\"entryentity\":[{\"e_changefield\":\"issetbankinterface\",\"e_afterchange\":\"false\"},"
                + "{\"e_changefield\":\"bebankfunc\",\"e_afterchange\":\"query,proxyinquiry\"}],\"entryentity2\":[{\"e_accountbank\":1001}]},"
                + "{\"id\":5005,\"entryentity\":[{\"e_changefield\":\"issetbankinterface\",\"e_afterchange\":\"true\"},"
                + "{\"e_changefield\":\"bebankfunc\",\"e_afterchange\":\"query\"}]}]}}", "submit", "5002", "5005");
        assertEquals("operation submit on am_changeapply: success\n", out);
    }

    @Test
    void auditAppliesEveryChangeToEveryAccountAndSavesThem() {
        // Bill 5001 touches several accounts. The report lists each changed account with field:
        // old -> new lines, then added records, then service calls and kept settings.
        String out = run(null, "audit", "5001");
        assertTrue(out.startsWith("operation audit on am_changeapply: success\n"
                + "changed am_accountbank 1001\n  isdefaultpay: true -> false\n"
                + "changed am_accountbank 1002\n  number: null -> 6222002\n  englishname: null -> East Branch\n"
                + "  openorg: null -> 20\n  ismulcurrency: null -> true\n  opendate: 2024-02-01 -> 2024-06-01\n"
                + "  isdefaultpay: null -> true\n  issetbankinterface: false -> true\n  bankinterface: null -> v1\n"
                + "  bebankfunc: null -> query,proxyinquiry\n  relatedsettleacct: null -> [1001]\n  depositrate: null -> 1.35\n"), out);
        // Checks a slice of the bank-function rows: an enabled query row with a predicted open
        // date is followed by a pay row with id 100037 and seq 2 that is present but disabled.
        assertTrue(out.contains("\"query\",\"e_enable\":true,\"e_predictopendate\":\"2023-09-18\"},{\"id\":100037,\"seq\":2,"
                + "\"e_bankfunction\":\"pay\",\"e_enable\":false}"), out);
        // Entry lists are replaced whole. The signet row keeps id 8201 but takes new values and a
        // seq, while new grant and proxy rows get generated ids.
        assertTrue(out.contains("  entrysignetentity: [{\"id\":8201,\"signetnumber\":\"S-OLD\",\"signetname\":\"旧财务章\"}]"
                + " -> [{\"id\":8201,\"seq\":1,\"signetnumber\":\"S-1002\",\"signetname\":\"新财务章\",\"signetkeeper\":1}]\n"
                + "  netbankgrantentity: null -> [{\"id\":100041,\"seq\":1,\"netgrant\":\"查询授权\",\"operator\":1,\"netgrantcur\":1,\"approvedamount\":10000}]\n"
                + "  proxyentry: null -> [{\"id\":100042,\"seq\":1,\"p_currency\":1,\"p_queryaccount\":\"Q-1002\"}]\n"), out);
        // The currency list grows from [1] to [1,2] rather than being replaced by the change's
        // list alone.
        assertTrue(out.contains("  currency: [1] -> [1,2]\n"), out);
        assertTrue(out.contains("  virtualentity: [{\"id\":8301,\"virtualaccount\":\"V-OLD\"}] -> "
                + "[{\"id\":8301,\"seq\":1,\"virtualaccount\":\"V-1003\",\"remark\":\"子账户\"}]\n"), out);
        // The tail must match exactly. It holds one proxy inquiry record per proxy row, one
        // carrying a query account and one a pay account. Then come one upload per changed
        // account, two cache clears and a single ticket-settings save covering both accounts.
        assertTrue(out.endsWith("added am_proxyinquiryaccount {\"id\":100050,\"bankacct\":1002,\"org\":10,\"bank\":300,\"currency\":1,"
                + "\"creator\":1,\"proxyinquiryaccount\":\"Q-1002\",\"status\":\"C\",\"enable\":\"1\"}\n"
                + "added am_proxyinquiryaccount {\"id\":100051,\"bankacct\":1003,\"org\":10,\"bank\":300,\"currency\":2,"
                + "\"creator\":1,\"payaccount\":\"P-1003\",\"status\":\"C\",\"enable\":\"1\"}\n"
                + "service: bank server upload account 1002 6222002\nservice: bank server upload account 1003 6222003\n"
                + "service: cache clear basedatafilter bd_accountbanks10\nservice: cache clear basedatafilter bd_accountbanks10\n"
                + "service: ticket settings save 1002 1003\nkept: ticket settings = {\"1002\":\"6222002\",\"1003\":\"6222003\"}\n"), out);
    }

    @Test
    void auditSwitchingOffClearsDependentFieldsAndRewritesExistingFunctionRows() {
        // Account 1001 starts with online banking on and bank functions set, and bill 5002 turns
        // both the interface and online banking off.
        String out = run(bill5002("{\"id\":1001,\"isopenbank\":true,\"bankfunc\":\"转账\",\"netbank\":\"NB1\"}",
                "{\"e_changefield\":\"issetbankinterface\",\"e_afterchange\":\"false\"},"
                + "{\"e_changefield\":\"isopenbank\",\"e_afterchange\":\"false\"}", "{\"e_accountbank\":1001}"), "audit", "5002");
        // Interface, bank functions, bankfunc and netbank are cleared too, although the bill lists
        // only the two switches.
        assertTrue(out.contains("  issetbankinterface: true -> false\n  isopenbank: true -> false\n  bankinterface: v1 -> null\n"
                + "  bebankfunc: query,proxyinquiry -> null\n  bankfunc: 转账 -> null\n  netbank: NB1 -> null\n"), out);
        assertTrue(out.contains("service: bank server delete account 1001 6222001\n"), out);
        // Account 1001 already has enabled query and pay function rows. The change keeps pay and
        // adds proxy inquiry, and the dates are carried only in the after-change name text.
        out = run(bill5002("{\"id\":1001,\"entry\":[{\"id\":8401,\"e_bankfunction\":\"query\",\"e_enable\":true},"
                + "{\"id\":8402,\"e_bankfunction\":\"pay\",\"e_enable\":true}]}",
                "{\"e_changefield\":\"bebankfunc\",\"e_afterchange\":\"pay,proxyinquiry\","
                + "\"e_afterchangename\":\"付款(2024-01-02);代理查询(2024-01-03);\"}", "{\"e_accountbank\":1001}"), "audit", "5002");
        // Existing rows are rewritten in place and keep their ids. Query is no longer listed, so
        // it is disabled. Pay takes 2024-01-02, read from its entry in the name text.
        assertTrue(out.contains("-> [{\"id\":8401,\"e_bankfunction\":\"query\",\"e_enable\":false},"
                + "{\"id\":8402,\"e_bankfunction\":\"pay\",\"e_enable\":true,\"e_predictopendate\":\"2024-01-02\"}]\n"), out);
    }

    /**
     * The audit still reports success with no changed lines. An account whose own save is refused
     * is left out of the report instead of failing the bill.
     */
    @Test
    void auditLeavesAccountsAsTheyWereWhenTheirSaveFails() {
        // removing a currency of an account a pay bill uses, and its default currency: the account save refuses it
        assertEquals("operation audit on am_changeapply: success\n", run(bill5002("", "{\"e_changefield\":\"currency\",\"e_currency\":[2]}",
                "{\"e_accountbank\":1003}"), "audit", "5002"));
    }

    @Test
    void auditThatFailsChangesNothing() {
        // an account listed twice fails the apply: the bill stays B and no account changes
        String out = run(bill5002("", "{\"e_changefield\":\"acctname\",\"e_afterchange\":\"X\"}",
                "{\"e_accountbank\":1003},{\"e_accountbank\":1003}"), "audit", "5002");
        // The failure carries the duplicate-key message raised while the change is applied. The
        // next check proves no changed line is reported for any record.
        assertTrue(out.startsWith("operation audit on am_changeapply: failed\n  operation: Duplicate key"), out);
        assertFalse(out.contains("changed"), out);
    }

    @Test
    void auditOfAnInnerAccountMarksItChangingAndPushesTheBills() {
        // Bill 5002 holds an inner account. It goes from B to H, the inner account goes to
        // changing, and one push call lists the bill.
        assertEquals("operation audit on am_changeapply: success\n"
                + "changed am_changeapply 5002\n  billstatus: B -> H\n"
                + "changed ifm_inneracct 7001\n  acctstatus: normal -> changing\n"
                + "service: host operation pushinneraccount on am_changeapply [5002]\n", run(null, "audit", "5002"));
        // with an inner account in the batch every bill goes to H, and the other accounts are still saved
        String out = run(null, "audit", "5001", "5002");
        // Because 5002 in the same batch holds an inner account, 5001 also goes to H. The push
        // lists both bills, and the ordinary accounts still get their ticket-settings save.
        assertTrue(out.contains("changed am_changeapply 5001\n  billstatus: B -> H\n"), out);
        assertTrue(out.contains("service: host operation pushinneraccount on am_changeapply [5001,5002]\n"), out);
        assertTrue(out.contains("service: ticket settings save 1002 1003\n"), out);
        // two inner accounts on one bill: both are marked changing, the bill is pushed once
        out = run("{\"records\":{\"ifm_inneracct\":[{\"id\":7002,\"acctstatus\":\"normal\"}],\"am_accountbank\":[{\"id\":1003,"
                + "\"inneracct\":7002}],\"am_changeapply\":[{\"id\":5002,\"entryentity2\":[{\"e_accountbank\":2001},{\"e_accountbank\":1003}]}]}}",
                "audit", "5002");
        // Checked as the suffix: 7002 is the last record changed, and a single push for 5002
        // follows, although the bill lists two accounts.
        assertTrue(out.endsWith("changed ifm_inneracct 7002\n  acctstatus: normal -> changing\n"
                + "service: host operation pushinneraccount on am_changeapply [5002]\n"), out);
        // a refused push is only logged by the service: the bill stays H
        out = run("{\"services\":{\"refuse\":{\"pushinneraccount\":\"内部账户服务不可用\"}}}", "audit", "5002");
        // The services patch makes the push refuse with a message. The report ends with refused,
        // yet the bill's move to H is still shown.
        assertTrue(out.contains("billstatus: B -> H\n"), out);
        assertTrue(out.endsWith("service: host operation pushinneraccount on am_changeapply [5002]: refused\n"), out);
    }
}
