/*
 * Runs each bank-account operation (save, import, delete, change, close, unclose, org data fix)
 * through Jobs.run on a shared accounts data file, optionally patched with extra records or new
 * accounts, and checks the printed report. The report holds a status line "operation <op> on
 * am_accountbank: success|failed", per-record errors as "record <id> (<number>): <message>",
 * added/changed/deleted lines with field diffs, and "service:" lines for bank-server and ticket
 * calls. run() builds the argument list and has() matches expected fragments written with single
 * quotes. Each test states the patch it needs inline, so tests don't depend on one another.
 */
package kd.tmc.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Bank account jobs on am_accountbank, run as a user runs them on examples/accounts.json (patches in single quotes). */
class BankAccountJobsTest {

    /** Account 1001 as the user edited it; the file's new account 6222003 rides along. */
    private static final String EDIT_1001 = "{'new':{'am_accountbank':[{'id':1001,'company':10,'org':10,'createorg':10,'creator':1,"
            + "'bank':300,'finorgtype':'0','acctstyle':'basic','acctstatus':'normal','currency':[1],'defaultcurrency':1,"
            + "'bankinterface':'v1','bebankfunc':'query,proxyinquiry',%s}]}}";

    /**
     * Argument list is "op", the entity, then the caller's words: operation name, record ids or
     * --new, and --var key=value options; run(null, "delete", "1001") passes op, am_accountbank,
     * delete, 1001.
     */
    private static String run(String patch, String... args) {
        String[] all = new String[args.length + 2];
        all[0] = "op";
        all[1] = "am_accountbank";
        System.arraycopy(args, 0, all, 2, args.length);
        return Jobs.run("accounts.json", patch, all);
    }

    /** Asserts the printed text holds each part (single quotes stand for double quotes). */
    private static void has(String out, String... parts) {
        for (String part : parts) {
            // On failure the whole output is the assertion message, so the report shows what was
            // printed.
            assertTrue(out.contains(part.replace('\'', '"')), out);
        }
    }

    private static String newAccts(String... accts) {
        // A patch holding only new accounts, no changed records.
        return "{'new':{'am_accountbank':[" + String.join(",", accts) + "]}}";
    }

    private static String acct(String number, int company, int bank, String extra) {
        // extra is appended verbatim after defaultcurrency, so it must be empty or start with a
        // comma.
        return "{'bankaccountnumber':'" + number + "','company':" + company + ",'creator':1,'bank':" + bank
                + ",'finorgtype':'0','acctstyle':'general','acctstatus':'normal','currency':[1],'defaultcurrency':1" + extra + "}";
    }

    @Test
    void saveNewAccount() {
        // Two currencies and a proxy row for currency 2 on a new account of company 10.
        String out = run(newAccts(acct("6222005", 10, 300, ",'currency':[1,2],'issetbankinterface':true,'bankinterface':'v1',"
                + "'bebankfunc':'query,proxyinquiry','proxyentry':[{'p_currency':2,'p_queryaccount':'Q-5'}]")), "save", "--new");
        // New ids 100008 and 100010 come from the run; the expected org and createorg follow
        // company 10, and the proxy account copies bank, currency and query account from the
        // account and its row.
        has(out, "operation save on am_accountbank: success\n",
                "added am_accountbank {'id':100008,'number':'6222005','bankaccountnumber':'6222005','company':10,'org':10,'createorg':10,",
                "'ismulcurrency':true",
                "added am_proxyinquiryaccount {'id':100010,'bankacct':100008,'org':10,'bank':300,'currency':2,'creator':1,"
                        + "'proxyinquiryaccount':'Q-5'",
                "service: bank server upload account 100008 6222005\n", "service: ticket settings save 100008\n");
    }

    @Test
    void saveDefaultFlags() {
        // the file's new default pay account of company 10, which has 6222001
        has(run(null, "save", "--new"), "record 0 (6222003): 该公司已存在默认付款账户6222001。");
        // a bank without an institution type skips the validator's check: the service moves the flags
        has(run(newAccts(acct("6222006", 10, 302, ",'isdefaultpay':true"), acct("7333006", 20, 302, ",'isdefaultrec':true")),
                "save", "--new"),
                "changed am_accountbank 1001\n  isdefaultpay: true -> false\n", "changed am_accountbank 2001\n  isdefaultrec: true -> false\n");
        // an open application (status R) of the same company with the same number and flags
        has(run("{'records':{'am_accopenbill':[{'id':5001,'billno':'KH-01','billstatus':'R','company':20,'bankaccountnumber':'7333007',"
                + "'isdefaultpay':true,'isdefaultrec':true}]},'new':{'am_accountbank':["
                + acct("7333007", 20, 300, ",'isdefaultpay':true,'isdefaultrec':true") + "]}}", "save", "--new"),
                "开户申请单KH-01已使用相同的银行账号。", "已存在默认付款账户的开户申请单KH-01。", "已存在默认收款账户的开户申请单KH-01。");
    }

    @Test
    void saveEditSyncsWithBankServer() {
        // The number changes from 6222001 to 6222011 with the interface on.
        String out = run(String.format(EDIT_1001, "'bankaccountnumber':'6222011','issetbankinterface':true,"
                + "'proxyentry':[{'p_currency':1,'p_queryaccount':'Q-6222001'}]"), "save", "--new");
        has(out, "service: bank server delete account 1001 6222001\n", "service: bank server upload account 1001 6222011\n",
                "deleted am_proxyinquiryaccount {'id':8001",
                "'bankacct':1001,'org':10,'bank':300,'currency':1,'creator':1,'proxyinquiryaccount':'Q-6222001'");
        // The old number must be deleted on the bank server before the new one is uploaded.
        assertTrue(out.indexOf("delete account 1001") < out.indexOf("upload account 1001"), out);
        // disconnecting deletes it on the bank server, blanks the interface fields, and builds no proxy account
        out = run(String.format(EDIT_1001, "'bankaccountnumber':'6222001','issetbankinterface':false"), "save", "--new");
        has(out, "service: bank server delete account 1001 6222001\n", "  bankinterface: v1 -> null\n  bebankfunc: query,proxyinquiry -> null\n");
        assertFalse(out.contains("upload account 1001"), out);
        // (?s) lets .* span lines, so no proxy-account line for 1001 anywhere passes.
        assertFalse(out.matches("(?s).*added am_proxyinquiryaccount \\{\"id\":\\d+,\"bankacct\":1001.*"), out);
    }

    @Test
    void saveFailsOnTicketError() {
        // An empty account number makes the ticket settings sync fail the whole save.
        String out = run(newAccts(acct("", 10, 302, "")), "save", "--new");
        assertTrue(out.startsWith("operation save on am_accountbank: failed\n"
                + "  operation: BankAcctSaveService eleTicDirConSetSync exception:账户100008没有银行账号"), out);
        // No "added" line at all: the new account is not kept.
        assertFalse(out.contains("added"), out);
        // the proxy account rebuilt for a failed edit is undone with it
        out = run(String.format(EDIT_1001, "'bankaccountnumber':'','issetbankinterface':true,"
                + "'proxyentry':[{'p_currency':1,'p_queryaccount':'Q-6222001'}]"), "save", "--new");
        assertTrue(out.startsWith("operation save on am_accountbank: failed\n"), out);
        assertFalse(out.contains("am_proxyinquiryaccount"), out);
    }

    @Test
    void saveRejections() {
        // One record collects four errors, in the order expected: close date, future opening date,
        // default currency outside the currencies, existing basic account.
        has(run(newAccts(acct("6222021", 10, 300, ",'acctstyle':'basic','defaultcurrency':2,'opendate':'2099-01-01',"
                + "'closedatef':'2098-01-01'")), "save", "--new"),
                "record 0 (6222021): 关闭日期必须晚于开户日期。\n  record 0 (6222021): 开户日期不能晚于当前日期。\n"
                + "  record 0 (6222021): “默认币种”不在币种范围内。\n  record 0 (6222021): 该公司已存在基本存款账户。\n");
        // AM003 of company 20: a direct edit is refused, one from the change process passes
        has(run(null, "save", "2002"), "record 2002 (7333002): 当前账户所属资金组织开启【银行账户必须通过变更流程变更】参数");
        // The isfromchangeapply option lets the same edit of 2002 through.
        has(run(null, "save", "2002", "--var", "isfromchangeapply=true"), "operation save on am_accountbank: success");
        // an account without a company is passed over, the others are still checked
        has(run(newAccts("{'bankaccountnumber':'6222024','currency':[1]}", acct("6222025", 10, 300, ",'defaultcurrency':2")),
                "save", "--new"), "record 0 (6222025): “默认币种”不在币种范围内。");
    }

    @Test
    void importChecksInterfaceOption() {
        // Import with an interface value v9 that has no option, next to a valid v1 account.
        String out = run(newAccts(acct("6222022", 10, 300, ",'issetbankinterface':true,'bankinterface':'v9'"),
                acct("6222023", 10, 300, ",'issetbankinterface':true,'bankinterface':'v1'")), "importdata", "--new");
        has(out, "record 0 (6222022): “银企接口”匹配不到下拉选项", "service: bank server upload account 100008 6222023");
        // 6222022 followed by a quote would mean it appeared as a saved value; only the error line
        // may name it.
        assertFalse(out.contains("6222022\""), out);
    }

    @Test
    void deleteAccounts() {
        // Four accounts, three rejected: the failed status lists the errors, yet 1001 is still
        // deleted with its side effects.
        String out = run(null, "delete", "1001", "1002", "2001", "2002");
        assertTrue(out.startsWith("operation delete on am_accountbank: failed\n"
                + "  record 1002 (6222002): 银行账户“6222002”存在在途的管理权转让单，不允许操作“删除”。\n"
                + "  record 2001 (7333001): 当前组织参数不允许删除银行账户。\n"
                + "  record 2001 (7333001): 资金平台来的开户行禁止删除账户。\n"
                + "  record 2002 (7333002): 当前组织参数不允许删除银行账户。\n"), out);
        // Deleting 1001 also edits goods 7001's links and its proxy account, then calls the bank
        // server and the ticket settings in that order.
        has(out, "changed am_inventorygoodmanager 7001\n  entryentity: ", "deleted am_accountbank {'id':1001,",
                "deleted am_proxyinquiryaccount {'id':8001,",
                "service: bank server delete account 1001 6222001\nservice: ticket settings delete 1001\n");
    }

    @Test
    void deleteSkipsChecks() {
        // deletefromifm with an am_parameter record lets 2001 through both org checks.
        has(run("{'records':{'bos_svc_sysparameter':[{'id':91,'fdata':'{\"formid\":\"am_parameter\"}'}]}}",
                "delete", "2001", "--var", "deletefromifm=true"), "operation delete on am_accountbank: success\n");
        // isneedvalidate=false skips the transfer and org checks, and one ticket call covers both
        // ids.
        has(run(null, "delete", "1002", "2001", "--var", "isneedvalidate=false"),
                "operation delete on am_accountbank: success\n", "service: ticket settings delete 1002 2001\n");
    }

    @Test
    void changeAccount() {
        // Exact match: a valid change prints only the status line and changes nothing.
        assertEquals("operation change on am_accountbank: success\n", run(null, "change", "1001"));
    }

    @Test
    void changeRejections() {
        // Accounts of two companies cannot be changed together.
        has(run(null, "change", "1001", "2002"), "operation: 所选银行账户属于不同公司");
        // Two accounts of one company need the company's batch-change parameter.
        has(run(null, "change", "1001", "1002"), "operation: 银行账户6222001所属公司华东公司未开启允许同时变更多个银行账户的参数");
        // With am003 on but 1001 classed as inner ("I"), the batch is still refused.
        has(run("{'records':{'bos_svc_sysparameter':[{'id':90,'fdata':'{\"formid\":\"am_parameter\",\"am003\":true}'}],"
                + "'am_accountbank':[{'id':1001,'acctclassify':'I'}]}}", "change", "1001", "1002"), "operation: 内部账户不支持批量变更。");
        // 2001 already has a change in progress, and 2002 is refused for the using organisation.
        has(run(null, "change", "2001"), "operation: 7333001：该账户已存在在途变更单据");
        has(run(null, "change", "2002"), "operation: 7333002：使用权组织无权限对分配的账户做变更操作。");
        // Each of the three statuses gives the same refusal.
        for (String status : new String[]{"freeze", "closing", "closed"}) {
            has(run("{'records':{'am_accountbank':[{'id':1001,'acctstatus':'" + status + "'}]}}", "change", "1001"),
                    "operation: 6222001：冻结、销户中、已销户状态的银行账户无法发起变更申请");
        }
        // Making 1002 basic clashes with the company's existing basic account.
        has(run("{'records':{'am_accountbank':[{'id':1002,'acctstyle':'basic'}]}}", "change", "1002"), "operation: 该公司已存在基本存款账户。");
        // A pending transfer is reported as a record error, not an operation error.
        has(run(null, "change", "1002"), "record 1002 (6222002): 银行账户“6222002”存在在途的管理权转让单，不允许操作“变更”。");
    }

    @Test
    void closeAccounts() {
        // 1002 fails on its unfinished pay bill FK-01 while 1001 still closes with the given
        // reason and date and its interface is turned off.
        String out = run(null, "closeacct", "1001", "1002", "--var", "closereason=合并", "--var", "closedate=2026-12-01 10:00:00");
        assertTrue(out.startsWith("operation closeacct on am_accountbank: failed\n"
                + "  record 1002 (6222002): 银行账户“6222002”存在未完成的付款单“FK-01”，请处理后再销户。\n"
                + "changed am_accountbank 1001\n  acctstatus: normal -> closed\n  closedate: null -> 2026-12-01 10:00:00\n"
                + "  closereason: null -> 合并\n  issetbankinterface: true -> false\n"), out);
        // Closing removes 1001's links from hold goods, leaving the rows for UK-01 and S-03, and
        // from goods 7001.
        has(out, "-> [{'id':100001,'objectno':'UK-01'},{'id':100003,'objectno':'S-03'}]\n",
                "changed am_inventorygoodmanager 7001\n  entryentity: ", "deleted am_proxyinquiryaccount {'id':8001,",
                "service: bank server delete account 1001 6222001\nservice: ticket settings delete 1001\n");
    }

    @Test
    void closeRules() {
        // an account with an inner account stays connected; a non-blank isneedvalidate skips the close check
        String out = run("{'records':{'ifm_inneracct':[{'id':4001}],'am_accountbank':[{'id':1001,'inneracct':4001}]}}",
                "closeacct", "1001", "1002", "--var", "isneedvalidate=no");
        has(out, "operation closeacct on am_accountbank: success\n", "changed am_accountbank 1001\n  acctstatus: normal -> closed\n",
                "changed am_accountbank 1002\n  acctstatus: normal -> closed\n");
        // Neither the interface flag nor the bank server is touched.
        assertFalse(out.contains("issetbankinterface") || out.contains("bank server"), out);
    }

    @Test
    void uncloseAccount() {
        // Unclose resets status and clears close date and reason, then relinks 1003's goods.
        String out = run(null, "unclose", "1003");
        assertTrue(out.startsWith("operation unclose on am_accountbank: success\nchanged am_accountbank 1003\n"
                + "  acctstatus: closed -> normal\n  closedate: 2025-01-10 09:00:00 -> null\n  closereason: 撤销 -> null\n"), out);
        // %d is the new link row's id: 100009 on the hold-goods row S-03, 100008 on goods 7002.
        String link = "{'id':%d,'seq':1,'associatedtype':'A','billinfo':'6222009','billid':'1003'}]";
        has(out, "{'id':100003,'objectno':'S-03','entryentity':[" + String.format(link, 100009),
                "changed am_inventorygoodmanager 7002\n  entryentity: null -> [" + String.format(link, 100008));
    }

    @Test
    void orgDataFix() {
        // 1001 has a transfer record and, here, a pending transfer too: only the first error
        String out = run("{'records':{'am_managetransferbill':[{'id':6002,'billno':'MT-02','accountbank':1001,'billstatus':'A'}]}}",
                "orgdatafix", "1001", "1002", "2001");
        assertEquals("operation orgdatafix on am_accountbank: failed\n"
                + "  record 1001 (6222001): 银行账户已存在管理权转让记录，请通过管理权转让修复数据。\n"
                + "  record 1002 (6222002): 银行账户存在在途的管理权转让单，请确认。\n", out);
    }
}
