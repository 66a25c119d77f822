/*
 * Stand-in for the host platform's data set: a query kept as SQL (with its parameters) over the
 * in-memory H2 database. Each step composes SQL, so the code's expressions ("x is not null and
 * (a = '0' or a = '3')", "id not in (1,2)", "case when ... end") run as written. Iterating runs the
 * query; isEmpty runs it apart, so the rows are not used up.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;
import kd.bos.host.Sql;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataSet implements Iterable<Row> {
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|[A-Za-z_][\\w.]*");
    final String sql;
    final List<Object> params;

    public DataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
    }

    /**
     * The selected items over the records that pass the filters. The field values go into an
     * inline table (one array parameter per field path, booleans as '1'/'0'); each item's
     * expression is then selected from it under its alias.
     */
    public static DataSet ofRecords(MainEntityType type, List<String[]> items, QFilter[] filters) {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        List<String> columns = new ArrayList<>();
        for (String[] item : items) {
            StringBuilder expr = new StringBuilder();
            Matcher m = TOKEN.matcher(item[0]);
            while (m.find()) {
                String token = m.group();
                DynamicProperty p = token.startsWith("'") ? null : field(type, token);
                if (p != null) {
                    fields.put(token, p);
                    token = "\"" + token + "\"";
                }
                m.appendReplacement(expr, Matcher.quoteReplacement(token));
            }
            m.appendTail(expr);
            columns.add(expr + " AS \"" + item[1] + "\"");
        }
        List<String[]> paths = new ArrayList<>();
        fields.keySet().forEach(f -> paths.add(new String[]{f, f}));
        List<Map<String, Object>> rows = QueryServiceHelper.flatRows(type, paths, filters);
        List<String> table = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        fields.forEach((name, p) -> {
            table.add("\"" + name + "\" " + sqlType(p) + " = ?");
            Object[] array = new Object[rows.size()];
            for (int i = 0; i < array.length; i++) {
                Object v = rows.get(i).get(name);
                array[i] = v instanceof Boolean ? ((Boolean) v ? "1" : "0")
                        : v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v;
            }
            params.add(array);
        });
        return new DataSet("SELECT " + String.join(", ", columns) + " FROM TABLE(" + String.join(", ", table) + ") T", params);
    }

    private static DynamicProperty field(MainEntityType type, String path) {
        try {
            return Metadata.resolve(type, path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getKind()) {
            case "long":
            case "ref": return "BIGINT";
            case "integer": return "INT";
            case "decimal":
            case "amount": return "DECIMAL(30,10)";
            case "date": return "TIMESTAMP";
            default: return "VARCHAR";
        }
    }

    public boolean isEmpty() {
        return Sql.query("SELECT 1 FROM (" + sql + ") Q LIMIT 1", params).isEmpty();
    }

    public DataSet filter(String expr) {
        return new DataSet("SELECT * FROM (" + sql + ") Q WHERE " + expr, params);
    }

    public DataSet[] splitByFilter(String[] exprs, boolean keepRest) {
        DataSet[] sets = new DataSet[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            sets[i] = filter(exprs[i]);
        }
        return sets;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** The column labels of this query. */
    List<String> columns() {
        return Sql.columns(sql, params);
    }

    @Override
    public Iterator<Row> iterator() {
        List<Row> rows = new ArrayList<>();
        Sql.query(sql, params).forEach(r -> rows.add(new Row(r)));
        return rows.iterator();
    }

    /** Iterating reads every row at once, so no cursor is left open to release. */
    public void close() {
    }
}
