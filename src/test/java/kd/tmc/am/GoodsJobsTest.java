/*
 * Runs hold-goods bills, goods business bills and inventory goods through their operations against
 * the goods.json data set, and asserts on the report text from Jobs.run. Each run gets an argument
 * array of op, entity, operation and ids, plus an optional patch written as JSON with single
 * quotes. saveUse builds business bill 5009 in status C, so one call tests one business type
 * against chosen goods and change rows. Failure reports are compared whole. Audit reports full of
 * generated ids are checked by fragment.
 */
package kd.tmc.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Hold-goods bills, goods business bills and the inventory goods' own operations. */
class GoodsJobsTest {

    private static final String HOLD = "am_holdgoodsinfos";
    private static final String USE = "am_holdgoods_use";
    private static final String GOODS = "am_inventorygoodmanager";
    /**
     * Expected report for every refused unaudit. The refusal is a single operation-level line, not
     * one line per record.
     */
    private static final String UNAUDIT_REFUSED = "operation unaudit on am_holdgoodsinfos: failed\n"
            + "  operation: 该单据所有实物的使用记录和变动记录都为空且都是已生效的状态才能反审核\n";

    /**
     * Same argument layout as the other test class, except the entity is chosen per call.
     */
    private static String run(String patch, String entity, String op, String... ids) {
        String[] args = new String[3 + ids.length];
        args[0] = "op";
        args[1] = entity;
        args[2] = op;
        System.arraycopy(ids, 0, args, 3, ids.length);
        return Jobs.run("goods.json", patch, args);
    }

    /** Saves goods business bill 5009 of this type, goods and change rows (either may be empty). */
    private static String saveUse(String type, String goods, String changes) {
        // Goods and change rows are spliced in raw, so an empty string yields an empty list.
        return run("{'records':{'am_holdgoods_use':[{'id':5009,'status':'C','businesstype':'" + type + "','entryentity':["
                + goods + "],'changeentryentity':[" + changes + "]}]}}", USE, "save", "5009");
    }

    /**
     * Operation-level save failures appear as one indented line under the header.
     */
    private static String useFailed(String message) {
        return "operation save on am_holdgoods_use: failed\n  " + message + "\n";
    }

    @Test
    void holdGoodsSaveAndSubmitPassCleanBillsAndRefuseANumberHeldByAStoredBill() {
        // Stored bills 3001 and 3002 save cleanly. The --new run is reported as record 0 with its
        // bill number, and it is refused because GD-101 is already held by a stored bill.
        assertEquals("operation save on am_holdgoodsinfos: success\n", run(null, HOLD, "save", "3001", "3002"));
        assertEquals("operation submit on am_holdgoodsinfos: failed\n  record 0 (HG-NEW): 实物编号“GD-101”重复，无法提交。\n",
                run(null, HOLD, "submit", "--new"));
    }

    @Test
    void holdGoodsSaveReportsEachRepeatOncePerBillAndNumber() {
        // UK-001 repeats in 3001 and is shared with 3002; GD-102 is held by stored bill 3003
        String out = run("{'records':{'am_holdgoodsinfos':[{'id':3001,'objectdetail':[{'objectno':'UK-001'},"
                + "{'objectno':'UK-001','entryentity':[{'billinfo':'6222001'},{'billinfo':'6222001'}]},"
                + "{'objectno':'UK-001'},{'objectno':'GD-102'}]},{'id':3002,'objectdetail':[{'objectno':'UK-001',"
                + "'entryentity':[{'billinfo':'7'},{'billinfo':'7'}]},{'objectno':'UK-201','entryentity':[{'billinfo':'8'},"
                + "{'billinfo':'8'}]}]}]}}", HOLD, "save", "3001", "3002");
        // UK-001 appears three times in 3001 but is reported once per bill. Repeats within and
        // across the bills in the run come first, and the clash of GD-102 with stored bill 3003 is
        // reported last.
        assertEquals("operation save on am_holdgoodsinfos: failed\n"
                + "  record 3001 (HG-001): 实物编号“UK-001”重复，无法保存。\n"
                + "  record 3001 (HG-001): 关联单据编号重复，无法保存。\n"
                + "  record 3002 (HG-002): 关联单据编号重复，无法保存。\n"
                + "  record 3002 (HG-002): 实物编号“UK-001”重复，无法保存。\n"
                + "  record 3001 (HG-001): 实物编号“GD-102”重复，无法保存。\n", out);
    }

    @Test
    void holdGoodsAuditMakesAGoodOfEachRowAndLinksItToItsAccounts() {
        String out = run(null, HOLD, "audit", "3001", "3002");
        assertTrue(out.startsWith("operation audit on am_holdgoodsinfos: success\n"), out);
        // Each goods row becomes a new inventory good with a generated id, status C, enable 1 and
        // good status A. It gets one association row of type A that pairs bill info 6222001 with
        // billid 1001.
        assertTrue(out.contains("added am_inventorygoodmanager {\"id\":100031,\"number\":\"UK-001\",\"goodsname\":\"工行U盾1\","
                + "\"org\":10,\"objecttype\":61,\"startdate\":\"2025-01-01\",\"enddate\":\"2027-12-31\",\"permission\":\"录入\","
                + "\"keeper\":1,\"status\":\"C\",\"enable\":\"1\",\"goodstatus\":\"A\",\"attachment\":[71,72],"
                + "\"description\":\"基本户U盾\",\"entryentity\":[{\"id\":100032,\"seq\":1,\"associatedtype\":\"A\","
                + "\"billinfo\":\"6222001\",\"billid\":\"1001\"}]}\n"), out);
        assertTrue(out.contains("added am_inventorygoodmanager {\"id\":100036,\"number\":\"UK-201\",\"goodsname\":\"华南U盾\","
                + "\"org\":20,"), out);
        // Linking appends a row holding the new good's id after the account's existing grant rows.
        // The existing rows keep their ids, and the new rows take the next seq, here 2 and 3.
        assertTrue(out.contains("{\"id\":100038,\"seq\":2,\"goods\":100031},{\"id\":100039,\"seq\":3,\"goods\":100033}]\n"), out);
        assertTrue(out.contains("[{\"id\":100001,\"netgrant\":\"复核\",\"goods\":4002},{\"id\":100040,\"seq\":2,\"goods\":100033}]\n"),
                out);
        assertTrue(out.contains("{\"id\":100041,\"seq\":3,\"goods\":100036}]\n"), out);
    }

    @Test
    void holdGoodsUnauditDeletesGoodsWithoutRecordsAndUnlinksThem() {
        // Unaudit of 3004 drops the grant row pointing at good 4003 and gives the remaining row
        // seq 1. It then deletes good 4003, whose deleted record is shown in full.
        assertEquals("operation unaudit on am_holdgoodsinfos: success\n"
                + "changed am_accountbank 2001\n  netbankgrantentity: [{\"id\":100002,\"netgrant\":\"录入\",\"goods\":4003},"
                + "{\"id\":100003,\"netgrant\":\"复核\",\"goods\":4004}] -> [{\"id\":100003,\"seq\":1,\"netgrant\":\"复核\",\"goods\":4004}]\n"
                + "deleted am_inventorygoodmanager {\"id\":4003,\"number\":\"GD-103\",\"goodsname\":\"U盾103\",\"org\":20,"
                + "\"startdate\":\"2025-02-01\",\"status\":\"C\",\"enable\":\"1\",\"goodstatus\":\"A\",\"adoptionstatus\":false,"
                + "\"entryentity\":[{\"id\":100017,\"associatedtype\":\"A\",\"billinfo\":\"7333001\",\"billid\":\"2001\"}]}\n",
                run(null, HOLD, "unaudit", "3004"));
    }

    @Test
    void holdGoodsUnauditIsRefusedWhenAnyGoodHasAChangeOrUseRecord() {
        // GD-104 has only a change record once no use bill lists it
        assertEquals(UNAUDIT_REFUSED, run("{'records':{'am_holdgoods_use':[{'id':5003,'entryentity':[{'inventorygood':4006}]},"
                + "{'id':5007,'entryentity':[{'inventorygood':4001}]}]}}", HOLD, "unaudit", "3005"));
        // GD-101 and GD-102 have use records
        assertEquals(UNAUDIT_REFUSED, run(null, HOLD, "unaudit", "3003"));
        // a free good first, then one with a use record, in one bill or in the next bill
        assertEquals(UNAUDIT_REFUSED, run("{'records':{'am_holdgoodsinfos':[{'id':3004,'objectdetail':[{'objectno':'GD-103'},"
                + "{'objectno':'GD-102'}]}]}}", HOLD, "unaudit", "3004"));
        // 3004 alone would pass, but 3005's good makes the whole two-bill run fail. The report
        // holds no changed or deleted lines for either bill.
        assertEquals(UNAUDIT_REFUSED, run(null, HOLD, "unaudit", "3004", "3005"));
    }

    @Test
    void useSavePassesEachBusinessTypeOnGoodsThatFitIt() {
        // adoption, transfer (its own open bill is left out), return, change, logout of a status-B good, loss
        for (String id : new String[]{"5001", "5002", "5003", "5004", "5006", "5007"}) {
            // The id is the assertion message, so a failure names the business type's bill.
            assertEquals("operation save on am_holdgoods_use: success\n", run(null, USE, "save", id), id);
        }
    }

    @Test
    void useSaveRefusesGoodsInAnotherOpenBillOrInAStateThatDoesNotFit() {
        String editing = useFailed("operation: 保存失败，存在实物正在被编辑。");
        String changed = useFailed("operation: 保存失败，存在实物状态已经被改变。");
        // Bill 5008 lists a good that another open bill already holds.
        assertEquals(editing, run(null, USE, "save", "5008"));
        // Setting 5001 to status B makes 5007's save find one of its goods being edited in another
        // open bill.
        assertEquals(editing, run("{'records':{'am_holdgoods_use':[{'id':5001,'status':'B'}]}}", USE, "save", "5007"));
        // 5005 and the two built bills below fail on state: transferring 4001 and adopting 4004 do
        // not fit those goods' current status.
        assertEquals(changed, run(null, USE, "save", "5005"));
        assertEquals(changed, saveUse("transfer", "{'inventorygood':4001}", ""));
        assertEquals(changed, saveUse("adoption", "{'inventorygood':4004}", ""));
        assertEquals(useFailed("operation: 业务单据请至少选择一个实物。"), saveUse("adoption", "", ""));
    }

    @Test
    void changeBillChecksItsChangeList() {
        String good = "{'inventorygood':4001}";
        assertEquals(useFailed("operation: 变更业务变更列表不能为空。"), saveUse("change", good, ""));
        assertEquals(useFailed("operation: 变更列表需要修改的变更属性重复，无法保存。"), saveUse("change", good,
                "{'propertytype':'goodsname','afterchange':'a'},{'propertytype':'goodsname','afterchange':'b'}"));
        // Empty after-change values are reported per record by 1-based row number, here rows 1 and
        // 3. The middle row has a value and passes.
        assertEquals("operation save on am_holdgoods_use: failed\n"
                + "  record 5009: 变更信息中第1行变更后属性值字段不能为空，请删除该行变更记录后再保存。\n"
                + "  record 5009: 变更信息中第3行变更后属性值字段不能为空，请删除该行变更记录后再保存。\n", saveUse("change", good,
                "{'propertytype':'goodsname','afterchange':''},{'propertytype':'enddate','afterchange':'2027-01-01',"
                + "'cenddate':'2027-01-01'},{'propertytype':'startdate','afterchange':''}"));
        // Start 2026-05-01 with end 2026-04-01 fails because the end falls before the start within
        // the same change list.
        assertEquals(useFailed("operation: 变更列表失效日期不能早于生效日期。"), saveUse("change", good,
                "{'propertytype':'startdate','afterchange':'2026-05-01','cstartdate':'2026-05-01'},"
                + "{'propertytype':'enddate','afterchange':'2026-04-01','cenddate':'2026-04-01'}"));
        // A lone date change is checked against good 4001's own dates: a start of 2027-05-01 lies
        // past its end date.
        assertEquals(useFailed("operation: 变更列表生效日期不能晚于库存实物的失效日期。"), saveUse("change", good,
                "{'propertytype':'startdate','afterchange':'2027-05-01','cstartdate':'2027-05-01'}"));
        assertEquals(useFailed("operation: 变更列表失效日期不能早于库存实物的生效日期。"), saveUse("change", good,
                "{'propertytype':'enddate','afterchange':'2024-05-01','cenddate':'2024-05-01'}"));
    }

    @ParameterizedTest
    @CsvSource({
        "adoption, 4001, 4002 4005, 只有未领用且已生效的实物才能领用。",
        "change,   4001, 4002 4005, 只有未领用且已生效的实物才能变更。",
        "invalid,  4001, 4002 4005, 只有未领用且已生效的实物才能作废。",
        "logout,   4001, 4002 4005, 只有未领用且已生效的实物才能注销。",
        "loss,     4002, 4005,      只有已生效的实物才能挂失。",
        "return,   4002, 4001 4005, 只有已领用且已生效的实物才能归还。",
        "transfer, 4002, 4001 4005, 只有已领用且已生效的实物才能交接。"})
    void inventoryGoodOperationsPassFittingGoodsAndRefuseOthers(String op, String fits, String refused, String message) {
        // Each operation first runs on the fitting good alone and must pass.
        assertEquals("operation " + op + " on am_inventorygoodmanager: success\n", run(null, GOODS, op, fits));
        // refused holds space-separated ids. Each is paired with the fitting good in its own run,
        // and the pair must fail as a whole with one operation-level message.
        for (String id : refused.split(" ")) {
            assertEquals("operation " + op + " on am_inventorygoodmanager: failed\n  operation: " + message + "\n",
                    run(null, GOODS, op, fits, id), id);
        }
    }
}
