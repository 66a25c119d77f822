/* Stand-in for the host platform's database access: SQL on the in-memory H2 database. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.Sql;
import kd.bos.host.Store;

public class DB {

    public static DataSet queryDataSet(String algoKey, String route, String sql) {
        return new DataSet(sql, new ArrayList<>());
    }

    /** New ids, from the same sequence as the store's records. */
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    public static void executeBatch(String route, String sql, List<Object[]> params) {
        Sql.update(sql, params);
    }
}
