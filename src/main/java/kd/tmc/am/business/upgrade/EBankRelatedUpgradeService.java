/*
 * Post-SQL upgrade that copies bank-account links from T_AM_ACCOUNTBANKS_PER into
 * T_AM_INVENTORYGOODE entries of associated type A. It reads every per row joined to its inventory
 * good and bank account number, and it drops pairs that are already linked or repeated. New rows
 * are numbered after each good's current highest FSEQ and inserted in batches with freshly
 * generated entry ids. The work runs inside a new transaction, and any exception rolls it back and
 * is logged and returned as a failed UpgradeResult.
 */
package kd.tmc.am.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * @Description 根据 T_AM_ACCOUNTBANKS_PER 补充 T_AM_INVENTORYGOODE 中的银行账户关联关系。
 */
public class EBankRelatedUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(EBankRelatedUpgradeService.class);

    /**
     * Caps the rows sent per executeBatch call and sets the initial size of the working
     * collections.
     */
    private static final int BATCH_SIZE = 5000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        logger.info("EBankRelatedUpgradeService start upgrade");
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                upgradeInventoryGoodsEntry();
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            logger.error("EBankRelatedUpgradeService upgrade error", e);
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
        }
        logger.info("EBankRelatedUpgradeService end upgrade");
        return result;
    }

    private void upgradeInventoryGoodsEntry() {
        // 1、查询 per 数据（包含 FBANKACCOUNTNUMBER）
        String querySql = "SELECT B.FID AS GOODFID, A.FID AS BANKFID, C.FBANKACCOUNTNUMBER " +
                "FROM T_AM_ACCOUNTBANKS_PER A " +
                "INNER JOIN T_AM_INVENTORYGOOD B ON A.FGOODSID = B.FID " +
                "INNER JOIN T_BD_ACCOUNTBANKS C ON A.FID = C.FID " +
                "WHERE A.FGOODSID <> 0 " +
                "ORDER BY B.FID, A.FENTRYID";

        // Rows are ordered by good and then entry id, so the new rows for one good receive FSEQ
        // values in the per table's entry order.
        DataSet perDataSet = DB.queryDataSet("EBankRelatedUpgradeService_per", DBRouteConst.BASE, querySql);
        if (perDataSet.isEmpty()) {
            logger.info("EBankRelatedUpgradeService upgradeInventoryGoodsEntry no data to upgrade");
            perDataSet.close();
            return;
        }

        List<long[]> perList = new ArrayList<>(BATCH_SIZE);
        // Keyed by bank id, so a bank linked to several goods is stored once; it always comes from
        // the same T_BD_ACCOUNTBANKS row, so its number is the same each time.
        Map<Long, String> bankNumberMap = new HashMap<>(BATCH_SIZE);
        for (Row row : perDataSet) {
            long bankFid = row.getLong("BANKFID");
            perList.add(new long[]{row.getLong("GOODFID"), bankFid});
            bankNumberMap.put(bankFid, row.getString("FBANKACCOUNTNUMBER"));
        }
        perDataSet.close();
        if (perList.isEmpty()) {
            return;
        }

        // 2、查询已存在的关联关系（FASSOCIATEDTYPE = 'A'）
        String existsSql = "SELECT FID, FBILLID FROM T_AM_INVENTORYGOODE WHERE FASSOCIATEDTYPE = 'A'";
        DataSet existsDataSet = DB.queryDataSet("EBankRelatedUpgradeService_exists", DBRouteConst.BASE, existsSql);
        Map<String, Boolean> existsMap = new HashMap<>(perList.size());
        for (Row row : existsDataSet) {
            // The key joins the good id and the bank id with an underscore, so good 10 and bank 77
            // give 10_77. FBILLID is read as a string so it matches the key built from bankFid
            // later.
            String key = row.getLong("FID") + "_" + row.getString("FBILLID");
            existsMap.put(key, Boolean.TRUE);
        }
        existsDataSet.close();

        // 3、查询每个商品现有分录的最大序号
        Map<Long, Long> maxSeqMap = queryMaxSeqMap();

        // 4、过滤并准备插入数据
        List<long[]> toInsertList = new ArrayList<>(perList.size());
        Map<Long, Long> currentSeqMap = new HashMap<>(perList.size());

        for (long[] per : perList) {
            long goodFid = per[0];
            long bankFid = per[1];
            String bankIdStr = String.valueOf(bankFid);
            String bankAccountNumber = bankNumberMap.get(bankFid);
            // A bank whose account number came back null is skipped, so every inserted row has a
            // FBILLINFO value.
            if (bankAccountNumber == null) {
                continue;
            }
            String existsKey = goodFid + "_" + bankIdStr;
            if (existsMap.containsKey(existsKey)) {
                continue; // 已存在，跳过
            }
            existsMap.put(existsKey, Boolean.TRUE); // 避免 per 中同一 (goodFid, bankFid) 重复插入
            toInsertList.add(per);
        }

        if (toInsertList.isEmpty()) {
            logger.info("EBankRelatedUpgradeService upgradeInventoryGoodsEntry no new data to insert");
            return;
        }

        // 5、批量插入到 T_AM_INVENTORYGOODE
        long[] entryIds = DB.genLongIds("T_AM_INVENTORYGOODE", toInsertList.size());

        String insertSql = "INSERT INTO T_AM_INVENTORYGOODE " +
                "(FID, FENTRYID, FSEQ, FASSOCIATEDTYPE, FBILLINFO, FBILLID) " +
                "VALUES (?, ?, ?, ?, ?, ?)";

        List<Object[]> batchParams = new ArrayList<>(Math.min(toInsertList.size(), BATCH_SIZE));
        int totalCount = 0;
        for (int i = 0; i < toInsertList.size(); i++) {
            long[] per = toInsertList.get(i);
            long goodFid = per[0];
            long bankFid = per[1];
            String bankIdStr = String.valueOf(bankFid);
            String bankAccountNumber = bankNumberMap.get(bankFid);

            long entryId = entryIds[i];

            // 计算 FSEQ：在原有最大序号基础上递增
            long baseSeq = maxSeqMap.getOrDefault(goodFid, 0L);
            long rowNum = currentSeqMap.getOrDefault(goodFid, 0L) + 1;
            currentSeqMap.put(goodFid, rowNum);
            long fseq = baseSeq + rowNum;

            // FBILLINFO holds the bank account number and FBILLID holds the bank id as text,
            // matching the form used in the exists check.
            batchParams.add(new Object[]{goodFid, entryId, fseq, "A", bankAccountNumber, bankIdStr});

            // Each full batch is flushed at once; 12000 rows go out as 5000 and 5000 here, and the
            // remaining 2000 are sent after the loop.
            if (batchParams.size() >= BATCH_SIZE) {
                DB.executeBatch(DBRouteConst.BASE, insertSql, batchParams);
                totalCount += batchParams.size();
                batchParams.clear();
            }
        }

        if (!batchParams.isEmpty()) {
            DB.executeBatch(DBRouteConst.BASE, insertSql, batchParams);
            totalCount += batchParams.size();
        }

        logger.info("EBankRelatedUpgradeService upgradeInventoryGoodsEntry done, count: {}", totalCount);
    }

    /**
     * 查询每个商品现有分录的最大序号
     *
     * @return Map<商品FID, 最大序号>
     */
    private Map<Long, Long> queryMaxSeqMap() {
        Map<Long, Long> maxSeqMap = new HashMap<>();
        // Groups over every good in the table. Goods with no entries are absent from the map, and
        // the caller defaults them to 0.
        String sql = "SELECT FID, MAX(FSEQ) AS MAXSEQ FROM T_AM_INVENTORYGOODE GROUP BY FID";
        DataSet ds = DB.queryDataSet("EBankRelatedUpgradeService_maxSeq", DBRouteConst.BASE, sql);
        for (Row row : ds) {
            maxSeqMap.put(row.getLong("FID"), row.getLong("MAXSEQ"));
        }
        ds.close();
        return maxSeqMap;
    }
}
