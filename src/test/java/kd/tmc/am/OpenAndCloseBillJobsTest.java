/*
 * Runs opening-bill, close-bill and close-control-item operations through the runner on two
 * example data files and compares the printed report, so each test pins exact messages, record ids
 * and their order. Tests either act on stored record ids or, through saveNew, save new bills built
 * from BILL plus per-test keys. Patches are merged into the data file by Jobs.run before the
 * runner sees it, so a patch only changes the records it names. Calls share no state: each run
 * reads the file anew.
 */
package kd.tmc.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Opening bill save/submit/audit, account-close bill submit/audit/unsubmit and close-control item save. */
class OpenAndCloseBillJobsTest {

    private static final String OPEN = "openbill.json";
    private static final String CLOSE = "closebill.json";
    /** A complete opening bill of company 10 at a bank with a bank-enterprise record; a patch row adds to it. */
    private static final String BILL = "\"billstatus\":\"A\",\"company\":10,\"bank\":300,\"finorgtype\":\"0\",\"acctstyle\":\"general\","
            + "\"opendate\":\"2025-06-01\",\"manager\":1,\"managecurrency\":1,\"defaultcurrency\":1,\"muiticurrency\":[1],\"acctname\":\"x\",";

    /**
     * The patch text goes before the "new" section, so a non-empty patch must end with a comma;
     * each bill becomes its own object, e.g. saveNew("", "a:1", "b:2") yields
     * {"new":{"am_accopenbill":[{a:1},{b:2}]}}. New bills carry no id, so Jobs.merge replaces any
     * "new" array of the file instead of merging by id, and each unsaved bill is reported as
     * record 0.
     */
    private static String saveNew(String patch, String... bills) {
        return Jobs.run(OPEN, "{" + patch + "\"new\":{\"am_accopenbill\":[{" + String.join("},{", bills) + "}]}}",
                "op", "am_accopenbill", "save", "--new");
    }

    @Test
    void openBillSaveRefusesDirectOpeningWhereAm001IsOff() {
        // Only 3003 is expected to fail, so 3001 and 3002 pass the same check in the same save.
        String out = Jobs.run(OPEN, null, "op", "am_accopenbill", "save", "3001", "3002", "3003");
        // assertEquals compares the whole report, so no other record line may appear.
        assertEquals("operation save on am_accopenbill: failed\n"
                + "  record 3003 (7333101): 当前组织不允许直接开户，请通过开户申请开户。\n", out);
        // a clearing-house bill passes whatever AM001 is
        assertTrue(saveNew("", BILL + "\"company\":20,\"bank\":301,\"finorgtype\":\"2\",\"bankaccountnumber\":\"7333102\"")
                .startsWith("operation save on am_accopenbill: success\nadded am_accopenbill"));
    }

    @Test
    void openBillSaveNeedsNumberNameDateManagerAndCurrency() {
        // The nulls come after BILL's keys in the same object and so replace them on parsing; with
        // no bankaccountnumber at all, five errors are expected in the order number, name, date,
        // manager, currency.
        String out = saveNew("", BILL + "\"billno\":\"N1\",\"acctname\":null,\"opendate\":null,\"manager\":null,\"managecurrency\":null");
        assertTrue(out.contains("record 0 (N1): 银行账号不能为空。\n  record 0 (N1): 账户名称不能为空。\n"
                + "  record 0 (N1): 开户日期不能为空。\n  record 0 (N1): 账户管理人不能为空。\n  record 0 (N1): 管理币种不能为空。\n"), out);
    }

    @Test
    void openBillSaveRefusesRepeatedNumbersAndDefaultAccountClashes() {
        // The patch first marks stored bill 3003 as default payment; each of the five new bills
        // then meets one clash rule: a stored account, a stored opening bill, the company's
        // default payment account, the company's default receipt account, and a pending bill
        // already marked default payment.
        String out = saveNew("\"records\":{\"am_accopenbill\":[{\"id\":3003,\"isdefaultpay\":true}]},",
                BILL + "\"bankaccountnumber\":\"6222001\"",
                BILL + "\"bankaccountnumber\":\"6222101\"",
                BILL + "\"bankaccountnumber\":\"6222103\",\"isdefaultpay\":true",
                BILL + "\"bankaccountnumber\":\"7333104\",\"company\":20,\"bank\":301,\"finorgtype\":\"2\",\"isdefaultrec\":true",
                BILL + "\"bankaccountnumber\":\"7333105\",\"company\":20,\"bank\":301,\"finorgtype\":\"2\",\"isdefaultpay\":true");
        assertTrue(out.contains("record 0 (6222001): 已存在相同银行账号的银行账户。\n"
                + "  record 0 (6222101): 开户申请单KH-001已使用相同的银行账号。\n"
                + "  record 0 (6222103): 该公司已存在默认付款账户6222001。\n"
                + "  record 0 (7333104): 该公司已存在默认收款账户7333001。\n"
                + "  record 0 (7333105): 已存在默认付款账户的开户申请单KH-003。\n"), out);
    }

    @Test
    void openBillSaveChecksBasicAccountInterfaceAndClearingHouseCurrencies() {
        // Five bills test, in turn, a second basic account, an enabled interface with neither
        // function nor interface, an interface bank without a bank-enterprise record, a clearing
        // house with two currencies, and a spaced number with the interface off.
        String out = saveNew("",
                BILL + "\"bankaccountnumber\":\"6222106\",\"acctstyle\":\"basic\"",
                BILL + "\"bankaccountnumber\":\"6222 107\",\"issetbankinterface\":true",
                BILL + "\"bankaccountnumber\":\"6222108\",\"bank\":301,\"issetbankinterface\":true,\"bankinterface\":\"v1\",\"bebankfunc\":\"q\"",
                BILL + "\"bankaccountnumber\":\"8000109\",\"bank\":301,\"finorgtype\":\"2\",\"muiticurrency\":[1,2]",
                BILL + "\"bankaccountnumber\":\"6222 110\"");
        // The spaced-number error of 6222 107 is expected after all other messages, so character
        // checks run as a later pass than the field checks.
        assertTrue(out.contains("record 0 (6222106): 该公司已存在基本存款账户。\n"
                + "  record 0 (6222 107): 开通银企接口时，银企功能不能为空。\n"
                + "  record 0 (6222 107): 开通银企接口时，银企接口不能为空。\n"
                + "  record 0 (6222108): 开通银企时，境内金融机构必须有过档银行。\n"
                + "  record 0 (8000109): 清算行，币种只能选择一个。\n"
                + "  record 0 (6222 107): 银行账号包含非法字符，开通银企接口的银行账号不允许存在空格。\n"), out);
        // a space is allowed while the interface is off
        assertTrue(out.contains("added am_accopenbill {\"id\":100000,\"billstatus\":\"A\",\"company\":10,\"bankaccountnumber\":\"6222 110\""), out);
    }

    @Test
    void openBillSubmitRefusesASecondBasicAccount() {
        // The patch turns 3001 into a basic account; of the two submitted bills only 3001 is
        // refused.
        String out = Jobs.run(OPEN, "{\"records\":{\"am_accopenbill\":[{\"id\":3001,\"acctstyle\":\"basic\"}]}}",
                "op", "am_accopenbill", "submit", "3001", "3003");
        assertEquals("operation submit on am_accopenbill: failed\n"
                + "  record 3001 (6222101): 申请失败，该申请公司已经存在申请【基本存款账户】的开户申请。\n", out);
        // company 20 has no basic account but a basic opening bill under way once ischeckonebasic is on
        out = Jobs.run(OPEN, "{\"records\":{\"bos_svc_sysparameter\":[{\"id\":81,\"fdata\":\"{\\\"formid\\\":\\\"am_parameter\\\","
                + "\\\"ischeckonebasic\\\":true}\"}],\"am_accopenbill\":[{\"id\":3004,\"billstatus\":\"B\",\"company\":20,"
                + "\"acctstyle\":\"basic\"}]}}", "op", "am_accopenbill", "submit", "3003");
        // fdata is a JSON string stored inside JSON, hence the doubled escaping; with the
        // parameter on, bill 3004 in status B is enough to refuse 3003.
        assertTrue(out.contains("record 3003 (7333101): 申请失败"), out);
    }

    @Test
    void openBillAuditPushesOnlyClearingHouseBills() {
        // Auditing 3001 and 3002 triggers a single pushinner call, listing 3002 alone.
        assertEquals("operation audit on am_accopenbill: success\nservice: host operation pushinner on am_accopenbill [3002]\n",
                Jobs.run(OPEN, null, "op", "am_accopenbill", "audit", "3001", "3002"));
        String refused = "{\"services\":{\"refuse\":{\"pushinner\":\"内部账户服务不可用\"}}}";
        // With the push refused, auditing 3001 alone still succeeds and prints no service line,
        // since no push is made for it.
        assertEquals("operation audit on am_accopenbill: success\n",
                Jobs.run(OPEN, refused, "op", "am_accopenbill", "audit", "3001"));
    }

    @Test
    void openBillAuditUndoesARefusedPush() {
        // 3002 as the host marks it audited before the push
        String out = Jobs.run(OPEN, "{\"records\":{\"am_accopenbill\":[{\"id\":3002,\"billstatus\":\"C\"}]},"
                + "\"services\":{\"refuse\":{\"pushinner\":\"内部账户服务不可用\"}}}", "op", "am_accopenbill", "audit", "3001", "3002");
        // The refused push fails the whole audit and is rolled back: 3002 returns to status B and
        // the link and acceptance bill made for it are deleted, with the refused call printed
        // last.
        assertEquals("operation audit on am_accopenbill: failed\n"
                + "  operation: 内部账户服务不可用\n"
                + "changed am_accopenbill 3002\n  billstatus: C -> B\n"
                + "deleted botp_link {\"id\":90,\"srcentity\":\"am_accopenbill\",\"srcbillid\":3002,"
                + "\"targetentity\":\"ifm_accountacceptancebill\",\"targetbillid\":5001}\n"
                + "deleted ifm_accountacceptancebill {\"id\":5001,\"billno\":\"SL-001\"}\n"
                + "service: host operation pushinner on am_accopenbill [3002]: refused\n", out);
    }

    @Test
    void closeBillSubmitAndAuditTurnCloseCheckMessagesIntoErrors() {
        // Each of the four operations must fail with the same two messages, all for 4001; the
        // operation name doubles as the assertion message.
        for (String op : new String[]{"submit", "audit", "inneraudit", "innerclosecheck"}) {
            assertEquals("operation " + op + " on am_acctclosebill: failed\n"
                    + "  record 4001 (XH-001): 银行账户“6222001”存在未完成的付款单“FK-001”，请处理后再销户。\n"
                    + "  record 4001 (XH-001): 银行账户“6222001”存在未完成的付款单“FK-002”，请处理后再销户。\n",
                    Jobs.run(CLOSE, null, "op", "am_acctclosebill", op, "4001", "4002", "4003", "4004"), op);
        }
    }

    @Test
    void closeBillUnsubmitRestoresAccountsAndDropsTheAcceptanceBill() {
        // Unsubmitting three bills succeeds, and the report expects each account set back to
        // normal, a goods entry recreated, and 4002's acceptance bill and link deleted.
        String out = Jobs.run(CLOSE, null, "op", "am_acctclosebill", "unsubmit", "4001", "4002", "4003");
        assertEquals("operation unsubmit on am_acctclosebill: success\n"
                + "changed am_accountbank 1001\n  acctstatus: closing -> normal\n"
                + "changed am_accountbank 1002\n  acctstatus: closing -> normal\n"
                + "changed am_accountbank 2001\n  acctstatus: closing -> normal\n"
                + "changed am_inventorygoodmanager 8001\n"
                + "  entryentity: null -> [{\"id\":100001,\"seq\":1,\"associatedtype\":\"A\",\"billinfo\":\"6222001\",\"billid\":\"1001\"}]\n"
                + "changed ifm_inneracct 7001\n  acctstatus: closing -> normal\n"
                + "deleted botp_link {\"id\":90,\"srcentity\":\"am_acctclosebill\",\"srcbillid\":4002,"
                + "\"targetentity\":\"ifm_accountacceptancebill\",\"targetbillid\":5001}\n"
                + "deleted ifm_accountacceptancebill {\"id\":5001,\"billno\":\"SL-001\"}\n", out);
    }

    @Test
    void closeBillUnsubmitKeepsAcceptanceBillsOfOtherAccounts() {
        // the bank account's close bill and a clearing-house account without a number keep theirs
        String out = Jobs.run(CLOSE, "{\"records\":{\"am_accountbank\":[{\"id\":1002,\"bankaccountnumber\":\"\"}],"
                + "\"botp_link\":[{\"id\":90,\"srcbillid\":4001}]}}", "op", "am_acctclosebill", "unsubmit", "4001");
        // With the link moved to 4001, the acceptance bill survives 4001's unsubmit.
        assertFalse(out.contains("deleted"), out);
        // Emptying 1002's number keeps 4002's acceptance bill too.
        out = Jobs.run(CLOSE, "{\"records\":{\"am_accountbank\":[{\"id\":1002,\"bankaccountnumber\":\"\"}]}}",
                "op", "am_acctclosebill", "unsubmit", "4002");
        assertTrue(out.startsWith("operation unsubmit on am_acctclosebill: success\n") && !out.contains("deleted"), out);
    }

    @Test
    void closeCtrlItemSaveChecksNamesAndNumbersCustomItems() {
        // 9002 is expected to fail on a repeated name and on empty warning and control settings,
        // while 9001 saves.
        String out = Jobs.run(CLOSE, null, "op", "am_acctclosectrlitem", "save", "9001", "9002");
        assertTrue(out.startsWith("operation save on am_acctclosectrlitem: failed\n"
                + "  record 9002: 控制项名称”担保”存在多个控制项，请检查。\n"
                + "  record 9002: 控制项名称”票据”： 预警操作设置和强控操作设置不允许同时为空，请检查。\n"
                + "changed am_acctclosectrlitem 9001\n"), out);
        // The text after the first " -> " is the new value of 9001's changed field.
        String saved = out.split(" -> ")[1];
        // Items without a number receive "cus_" plus their own id, e.g. item 9103 becomes
        // cus_9103.
        assertTrue(saved.contains("\"ctrlitemnumber\":\"pay_handle\"") && saved.contains("\"ctrlitemnumber\":\"bank_sync\"")
                && saved.contains("\"id\":9103,\"ctrlitemnumber\":\"cus_9103\""), saved);
        // A failed record is written back unchanged, so no change line names 9002.
        assertFalse(out.contains("am_acctclosectrlitem 9002"), out);
    }
}
