/*
 * Stand-in for the host platform's query service, over the in-memory store. Query rows are flat,
 * keyed by the selected names (dotted names included, "x alias" and "x as alias" renamed); a
 * reference gives its id. Selecting a field of an entry gives one row per entry row
 * that the filters match.
 * queryDataSet puts the same rows into SQL (see DataSet) so expressions run as written.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private static final Pattern ALIAS = Pattern.compile("(?is)(.*?\\S)\\s+(?:as\\s+)?([A-Za-z_]\\w*)");

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = Metadata.get(entity);
        List<String[]> items = selectItems(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (String[] item : items) {
            DynamicProperty p = Metadata.resolve(type, item[0]);
            String kind = p.isRef() ? "long" : p.getKind();
            rowType.addProperty(Metadata.property(item[1], kind, null, p.getRefEntity()));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Map<String, Object> values : flatRows(type, items, filters)) {
            DynamicObject row = rows.addNew();
            values.forEach(row::set);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return DataSet.ofRecords(Metadata.get(entity), selectItems(selectFields), filters);
    }

    /** The select list split at top-level commas, each as {expression, alias}. */
    public static List<String[]> selectItems(String selectFields) {
        List<String[]> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= selectFields.length(); i++) {
            char c = i < selectFields.length() ? selectFields.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String item = selectFields.substring(start, i).trim();
                Matcher m = ALIAS.matcher(item);
                boolean aliased = m.matches() && !m.group(1).matches("(?is).*\\b(case|when|then|else)\\b\\s*\\S*");
                items.add(aliased ? new String[]{m.group(1).trim(), m.group(2)} : new String[]{item, item});
                start = i + 1;
            }
        }
        return items;
    }

    /**
     * The values of the plain field paths among the items, one map per record (or per row of the
     * first entry that a path goes through, that the filters match on its own), keyed by alias.
     * Items that aren't field paths are skipped.
     */
    public static List<Map<String, Object>> flatRows(MainEntityType type, List<String[]> items, QFilter[] filters) {
        String entry = null;
        for (String[] item : items) {
            DynamicProperty head = type.getProperty(item[0].split("\\.")[0]);
            if (head != null && "entry".equals(head.getKind()) && item[0].contains(".")) {
                entry = head.getName();
                break;
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : Store.query(type.getName(), filters)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, Object> one = entryRow == null ? null : Store.toStored(record);
                if (one != null) {
                    one.put(entry, List.of(Store.toStored(entryRow)));
                    if (!QFilter.testAll(filters, Store.fromStored(type, one, true))) {
                        continue;
                    }
                }
                Map<String, Object> values = new LinkedHashMap<>();
                for (String[] item : items) {
                    if (!item[0].matches("[A-Za-z_][\\w.]*")) {
                        continue;
                    }
                    boolean inEntry = entry != null && item[0].startsWith(entry + ".");
                    Object v = inEntry ? (entryRow == null ? null : entryRow.get(item[0].substring(entry.length() + 1)))
                            : record.get(item[0]);
                    values.put(item[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                rows.add(values);
            }
        }
        return rows;
    }
}
