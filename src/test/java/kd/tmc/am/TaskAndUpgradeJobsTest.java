/*
 * Runs scheduled tasks and upgrade services by class name against tasks.json and checks the
 * runner's report. Per-test patches change stored records, raw SQL table rows, or name a service
 * call to refuse. Lift dates are built relative to today by liftDates, so the lift task sees the
 * same offsets on any day the tests run. Runs share nothing: each reads the data file anew.
 */
package kd.tmc.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** The scheduled tasks and upgrade steps, run as the runner runs them on examples/tasks.json. */
class TaskAndUpgradeJobsTest {
    private static final String DATA = "tasks.json";
    private static final String LIFT = "kd.tmc.am.business.task.restrictedfunds.AutoLiftRestrictedFunds";
    private static final String STAT = "kd.tmc.am.business.valueindicator.ValueIndicatorStatTask";
    private static final String CLOSE = "kd.tmc.am.business.upgrade.BankAcctCloseCtrlUpgradeService";
    private static final String EBANK = "kd.tmc.am.business.upgrade.EBankRelatedUpgradeService";
    /**
     * A push report line starts with this prefix and ends with the pushed ids in brackets.
     */
    private static final String PUSH = "service: host operation pushandsave on am_restrictedfundsmanager ";

    /** Dates bills 1..n their estimated lift date this many days from today, plus extra top-level patch text. */
    private static String liftDates(String extra, int... days) {
        // Bill ids run from 1, one per offset, e.g. liftDates("", 0, -1) gives bill 1 today's date
        // and bill 2 yesterday's.
        StringBuilder b = new StringBuilder("{\"records\":{\"am_restrictedfundsmanager\":[");
        for (int i = 0; i < days.length; i++) {
            b.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"estimatedliftdate\":\"")
                    .append(LocalDate.now().plusDays(days[i])).append("\"}");
        }
        // extra is placed after the records object, so a non-empty extra must begin with a comma.
        return b.append("]}").append(extra).append('}').toString();
    }

    @Test
    void autoLiftPushesTheDueBillsInOneCall() {
        // 3: nothing unrestricted; 4: already lifted; 5 and 9: not due today; 6, 7, 8: status, type, auto-lift off
        String out = Jobs.run(DATA, liftDates("", 0, 0, 0, 0, -1, 0, 0, 0, 1), "task", LIFT);
        // The task reports done before any push line.
        assertTrue(out.startsWith("task " + LIFT + ": done\n"), out);
        // Both due bills go into one call as [1,2], not one call each.
        assertTrue(out.contains(PUSH + "[1,2]\n"), out);
    }

    @Test
    void autoLiftOnlyLogsAFailedPushAndPushesNothingWhenNoBillIsDue() {
        // The same dates as before, but the pushandsave call is refused.
        String out = Jobs.run(DATA, liftDates(",\"services\":{\"refuse\":{\"pushandsave\":\"down\"}}", 0, 0, 0, 0, -1, 0, 0, 0, 1),
                "task", LIFT);
        // A refused push does not fail the task.
        assertTrue(out.startsWith("task " + LIFT + ": done\n"), out);
        assertTrue(out.contains(PUSH + "[1,2]: refused"), out);

        // With every bill dated yesterday, nothing is due and no push is made.
        out = Jobs.run(DATA, liftDates("", -1, -1, -1, -1, -1, -1, -1, -1, -1), "task", LIFT);
        assertFalse(out.contains("pushandsave"), out);
    }

    @Test
    void coverageStatisticsPushesEachOrgAndAllThenCleansAndDisables() {
        String out = Jobs.run(DATA, null, "task", STAT);
        // Each indicator gets a value for every org and for the root; the root ratio pools the
        // orgs' counts, e.g. 3 of 4 and 0 of 3 give 3 of 7 = 42.86%.
        assertTrue(out.contains("kept: indicator values = [\"tc_be_accountcoverage_m 2026-11 C01 华东公司 = 75.00%\","
                + "\"tc_be_accountcoverage_m 2026-11 C02 华南公司 = 0.00%\",\"tc_be_accountcoverage_m 2026-11 ALL ALL (root) = 42.86%\","
                + "\"tc_be_accountcoverage_y 2025 C01 华东公司 = 80.00%\",\"tc_be_accountcoverage_y 2025 C02 华南公司 = 25.00%\","
                + "\"tc_be_accountcoverage_y 2025 ALL ALL (root) = 55.56%\"]\n"), out);
        // Pushed periods are cleaned, leaving none pending.
        assertTrue(out.contains("kept: indicator pending periods = {}\n"), out);
        // Both schedules are disabled only after push and clean succeed.
        assertTrue(out.contains("kept: indicator disabled schedules = [\"tc_be_accountcoverage_m\",\"tc_be_accountcoverage_y\"]"), out);
        // With a complete condition record nothing is repaired.
        assertFalse(out.contains("tda_param_basic"), out);
    }

    @Test
    void coverageRepairsAShortConditionRecordAndKeepsSchedulesOnWhenAPushOrCleanFails() {
        // No condition left after the repair: special account 108 of C01 counts (4 of 5, 5 of 6 in 2025).
        String out = Jobs.run(DATA, "{\"records\":{\"tda_param_basic\":[{\"id\":900,\"params_tag\":\"{\\\"data\\\":[900]}\"}]}}",
                "task", STAT);
        // A params_tag holding one entry is widened to two, the id as text and a null.
        assertTrue(out.contains("changed tda_param_basic 900\n  params_tag: {\"data\":[900]} -> {\"data\":[\"900\",null]}\n"), out);
        // Counting 108 raises C01 to 4 of 5 and the root to 4 of 8 = 50.00%.
        assertTrue(out.contains("2026-11 C01 华东公司 = 80.00%") && out.contains("2026-11 ALL ALL (root) = 50.00%")
                && out.contains("2025 C01 华东公司 = 83.33%"), out);

        String pending = "kept: indicator pending periods = {\"tc_be_accountcoverage_m\":[\"2026-11\"],\"tc_be_accountcoverage_y\":[\"2025\"]}";
        // A refused push leaves the periods pending, cleans nothing and disables nothing.
        out = Jobs.run(DATA, "{\"services\":{\"refuse\":{\"pushIndicatData\":\"down\"}}}", "task", STAT);
        assertTrue(out.contains(pending), out);
        assertFalse(out.contains("indicator values") || out.contains("cleanIndicatPeriodRange") || out.contains("disable"), out);

        // A refused clean keeps the pushed values but again disables no schedule.
        out = Jobs.run(DATA, "{\"services\":{\"refuse\":{\"cleanIndicatPeriodRange\":\"down\"}}}", "task", STAT);
        assertTrue(out.contains(pending) && out.contains("2025 ALL ALL (root) = 55.56%"), out);
        assertFalse(out.contains("disable"), out);
    }

    @Test
    void closeControlUpgradeTurnsOnEveryItemForMatchingOrgs() {
        String out = Jobs.run(DATA, null, "upgrade", CLOSE);
        // The parameter is rewritten with every control item, and am001 now follows
        // bankacctclosectrlitem in key order.
        assertEquals("upgrade before: success\nupgrade after: success\nchanged bos_svc_sysparameter 801\n"
                + "  fdata: {\"formid\":\"am_parameter\",\"am001\":\"1\",\"bankacctclosectrlitem\":\",pay_handle,\"} -> "
                + "{\"formid\":\"am_parameter\",\"bankacctclosectrlitem\":\",pay_handle,rec_handle,agent_handle,transup_handle,"
                + "transdown_handle,transhandle_handle,exchange_handle,cashmgtinit_handle,journalcheck_handle,acctbal_handle,\","
                + "\"am001\":\"1\"}\n", out);
    }

    @Test
    void closeControlUpgradeChangesNothingOnceABillExistsAndReportsAFailedSave() {
        // One stored close bill is enough for the upgrade to change nothing.
        String out = Jobs.run(DATA, "{\"sql\":{\"t_am_acctclosebill\":[{\"fid\":1}]}}", "upgrade", CLOSE);
        assertEquals("upgrade before: success\nupgrade after: success\n", out);

        // A parameter record with org 0 fails the before step with an empty-organisation error.
        out = Jobs.run(DATA, "{\"records\":{\"bos_svc_sysparameter\":[{\"id\":804,\"forgid\":0,\"fviewtypeid\":\"08\","
                + "\"fdata\":\"{\\\"formid\\\":\\\"am_parameter\\\",\\\"bankacctclosectrlitem\\\":\\\"\\\"}\"}]}}", "upgrade", CLOSE);
        assertTrue(out.startsWith("upgrade before: failed (组织不能为空)\n"), out);
    }

    @Test
    void ebankUpgradeAddsNewLinksAfterEachGoodsHighestSeq() {
        // good 50: 101 (repeated in entry 3) and 102 (only a B link there) after FSEQ 3;
        // good 60: 103 is already an A link, 102 after FSEQ 7; good 0, good 99 and account 104 have no rows to join
        String out = Jobs.run(DATA, null, "upgrade", EBANK);
        // New entry ids start at 100000 and count on across goods, while FSEQ continues from each
        // good's own highest.
        assertEquals("upgrade before: success\nupgrade after: success\n"
                + "sql added T_AM_INVENTORYGOODE {\"FID\":50,\"FENTRYID\":100000,\"FSEQ\":4,\"FASSOCIATEDTYPE\":\"A\",\"FBILLINFO\":\"62101\",\"FBILLID\":\"101\"}\n"
                + "sql added T_AM_INVENTORYGOODE {\"FID\":50,\"FENTRYID\":100001,\"FSEQ\":5,\"FASSOCIATEDTYPE\":\"A\",\"FBILLINFO\":\"62102\",\"FBILLID\":\"102\"}\n"
                + "sql added T_AM_INVENTORYGOODE {\"FID\":60,\"FENTRYID\":100002,\"FSEQ\":8,\"FASSOCIATEDTYPE\":\"A\",\"FBILLINFO\":\"62102\",\"FBILLID\":\"102\"}\n",
                out);
    }

    @Test
    void ebankUpgradeKeepsNoBatchWhenALaterOneFails() {
        // 5001 new links for good 70: the second batch meets a stored entry with the id it is given
        StringBuilder banks = new StringBuilder();
        StringBuilder pers = new StringBuilder();
        // Each of the 5001 accounts is linked to good 70, giving 5001 new links.
        for (int i = 0; i < 5001; i++) {
            banks.append(i == 0 ? "" : ",").append("{\"FID\":").append(20000 + i).append(",\"FBANKACCOUNTNUMBER\":\"N").append(i).append("\"}");
            pers.append(i == 0 ? "" : ",").append("{\"FID\":").append(20000 + i).append(",\"FENTRYID\":").append(50000 + i)
                    .append(",\"FGOODSID\":70}");
        }
        // The first new link gets 100000, so the 5001st gets 105000, the id already stored for
        // good 80.
        String out = Jobs.run(DATA, "{\"sql\":{\"T_AM_INVENTORYGOOD\":[{\"FID\":70}],\"T_BD_ACCOUNTBANKS\":[" + banks
                + "],\"T_AM_ACCOUNTBANKS_PER\":[" + pers + "],\"T_AM_INVENTORYGOODE\":[{\"FID\":80,\"FENTRYID\":105000}]}}", "upgrade", EBANK);
        // The clash fails the after step.
        assertTrue(out.startsWith("upgrade before: success\nupgrade after: failed (Unique index or primary key violation"), out);
        // No new row is reported, so the first batch is not kept either.
        assertFalse(out.contains("sql added"), out);
    }
}
