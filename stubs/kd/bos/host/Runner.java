/*
 * The stand-in host's command-line entry: the start of every job. It seeds one run from a data
 * file, does the host's part (runs an operation, a scheduled task or an upgrade step), then prints
 * the result, every record the run added, changed or deleted, every changed SQL row, and what the
 * outside services received and keep.
 *
 *   DATA.json op ENTITY OPERATION [ID...] [--new] [--var KEY=VALUE]...
 *   DATA.json task CLASS
 *   DATA.json upgrade CLASS
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public final class Runner {
    private static final String USAGE = "usage: DATA.json op ENTITY OPERATION [ID...] [--new] [--var KEY=VALUE]...\n"
            + "       DATA.json task CLASS\n       DATA.json upgrade CLASS";

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println(USAGE);
            System.exit(2);
        }
        String data = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        try {
            System.out.print(run(data, rest));
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Seeds a fresh host from the data file's text, runs the job the arguments name, and returns what it prints. */
    public static String run(String dataText, String... args) {
        JSONObject data = JSON.parseObject(dataText, Feature.OrderedField);
        Store.reset();
        Sql.reset();
        Services.configure(data.getJSONObject("services"));
        RequestContext.get().setUserId(Services.settings().getLongValue("user"));
        JSONObject records = data.getJSONObject("records");
        if (records != null) {
            records.forEach((entity, list) -> ((JSONArray) list).forEach(r -> Store.save(
                    Store.fromStored(Metadata.get(entity), (JSONObject) r, false))));
        }
        JSONObject tables = data.getJSONObject("sql");
        if (tables != null) {
            tables.forEach((table, list) -> ((JSONArray) list).forEach(r -> insert(table, (JSONObject) r)));
        }
        Map<String, Map<Long, String>> before = storeText();
        Map<String, List<String>> sqlBefore = sqlText();
        StringBuilder out = new StringBuilder();
        try {
            switch (args[0]) {
                case "op":
                    out.append(op(data, args));
                    break;
                case "task":
                    ((AbstractTask) Class.forName(args[1]).getDeclaredConstructor().newInstance())
                            .execute(RequestContext.get(), new HashMap<>());
                    out.append("task ").append(args[1]).append(": done\n");
                    break;
                case "upgrade":
                    IUpgradeService step = (IUpgradeService) Class.forName(args[1]).getDeclaredConstructor().newInstance();
                    out.append(upgrade("before", step.beforeExecuteSqlWithResult("", "", "", "")));
                    out.append(upgrade("after", step.afterExecuteSqlWithResult("", "", "", "")));
                    break;
                default:
                    throw new IllegalArgumentException(USAGE);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No such class: " + args[1], e);
        } catch (RuntimeException e) {
            out.append(args[0]).append(" failed: ").append(e.getMessage() == null ? e.toString() : e.getMessage()).append('\n');
        }
        out.append(storeChanges(before, storeText()));
        out.append(sqlChanges(sqlBefore, sqlText()));
        Services.received().forEach(line -> out.append("service: ").append(line).append('\n'));
        Services.kept().forEach((name, value) -> out.append("kept: ").append(name).append(" = ").append(show(value)).append('\n'));
        return out.toString();
    }

    private static String op(JSONObject data, String[] args) {
        String entity = args[1];
        String operation = args[2];
        OperateOption option = OperateOption.create();
        List<Object> ids = new ArrayList<>();
        boolean fresh = false;
        for (int i = 3; i < args.length; i++) {
            if ("--new".equals(args[i])) {
                fresh = true;
            } else if ("--var".equals(args[i])) {
                String[] kv = args[++i].split("=", 2);
                option.setVariableValue(kv[0], kv[1]);
            } else {
                ids.add(Long.valueOf(args[i]));
            }
        }
        List<DynamicObject> records = new ArrayList<>();
        JSONObject news = data.getJSONObject("new");
        if (fresh && news != null && news.getJSONArray(entity) != null) {
            // a new record with a stored record's id is that record as edited: it counts as loaded
            news.getJSONArray(entity).forEach(r -> records.add(Store.fromStored(Metadata.get(entity), (JSONObject) r,
                    ((JSONObject) r).get("id") != null && Store.load(entity, ((JSONObject) r).get("id")) != null)));
        }
        for (DynamicObject r : Operations.load(entity, ids.toArray())) {
            records.add(r);
        }
        OperationResult result = Operations.execute(operation, entity, records.toArray(new DynamicObject[0]), option);
        StringBuilder out = new StringBuilder("operation " + operation + " on " + entity + ": "
                + (result.isSuccess() ? "success" : "failed") + "\n");
        Operations.describe(result).forEach(line -> out.append("  ").append(line).append('\n'));
        return out.toString();
    }

    private static String upgrade(String stage, UpgradeResult result) {
        return "upgrade " + stage + ": " + (result.isSuccess() ? "success" : "failed")
                + (result.getErrorInfo() == null ? "" : " (" + result.getErrorInfo() + ")") + "\n";
    }

    private static void insert(String table, JSONObject row) {
        List<String> columns = new ArrayList<>(row.keySet());
        String marks = columns.stream().map(c -> "?").collect(Collectors.joining(", "));
        Sql.update("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + marks + ")",
                List.<Object[]>of(columns.stream().map(row::get).toArray()));
    }

    private static Map<String, Map<Long, String>> storeText() {
        Map<String, Map<Long, String>> text = new TreeMap<>();
        Store.records().forEach((entity, table) -> {
            Map<Long, String> rows = new LinkedHashMap<>();
            table.forEach((id, stored) -> rows.put(id, show(stored)));
            text.put(entity, rows);
        });
        return text;
    }

    private static String storeChanges(Map<String, Map<Long, String>> before, Map<String, Map<Long, String>> after) {
        StringBuilder out = new StringBuilder();
        after.forEach((entity, rows) -> rows.forEach((id, text) -> {
            String old = before.getOrDefault(entity, Map.of()).get(id);
            if (old == null) {
                out.append("added ").append(entity).append(' ').append(text).append('\n');
            } else if (!old.equals(text)) {
                out.append("changed ").append(entity).append(' ').append(id).append(diff(old, text)).append('\n');
            }
        }));
        before.forEach((entity, rows) -> rows.forEach((id, text) -> {
            if (!after.getOrDefault(entity, Map.of()).containsKey(id)) {
                out.append("deleted ").append(entity).append(' ').append(text).append('\n');
            }
        }));
        return out.toString();
    }

    /** The fields whose shown value differs, as "field: old -> new". */
    private static String diff(String oldText, String newText) {
        JSONObject o = JSON.parseObject(oldText, Feature.OrderedField);
        JSONObject n = JSON.parseObject(newText, Feature.OrderedField);
        StringBuilder out = new StringBuilder();
        for (String key : n.keySet()) {
            if (!Objects.equals(String.valueOf(o.get(key)), String.valueOf(n.get(key)))) {
                out.append("\n  ").append(key).append(": ").append(o.get(key)).append(" -> ").append(n.get(key));
            }
        }
        o.keySet().stream().filter(k -> !n.containsKey(k)).forEach(k -> out.append("\n  ").append(k).append(": ")
                .append(o.get(k)).append(" -> null"));
        return out.toString();
    }

    private static Map<String, List<String>> sqlText() {
        Map<String, List<String>> text = new TreeMap<>();
        for (Map<String, Object> t : Sql.query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'",
                List.of())) {
            String table = String.valueOf(t.get("TABLE_NAME"));
            text.put(table, Sql.query("SELECT * FROM " + table, List.of()).stream().map(Runner::show).collect(Collectors.toList()));
        }
        return text;
    }

    private static String sqlChanges(Map<String, List<String>> before, Map<String, List<String>> after) {
        StringBuilder out = new StringBuilder();
        after.forEach((table, rows) -> {
            List<String> old = new ArrayList<>(before.getOrDefault(table, List.of()));
            for (String row : rows) {
                if (!old.remove(row)) {
                    out.append("sql added ").append(table).append(' ').append(row).append('\n');
                }
            }
            old.forEach(row -> out.append("sql deleted ").append(table).append(' ').append(row).append('\n'));
        });
        return out.toString();
    }

    /** JSON text of a value, leaving out empty fields and writing dates as text. */
    @SuppressWarnings("unchecked")
    public static String show(Object value) {
        return JSON.toJSONString(plain(value));
    }

    @SuppressWarnings("unchecked")
    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<Object, Object>) value).forEach((k, v) -> {
                Object p = plain(v);
                if (p != null && !"".equals(p) && !(p instanceof List && ((List<?>) p).isEmpty())) {
                    map.put(String.valueOf(k), p);
                }
            });
            return map;
        }
        if (value instanceof List) {
            return ((List<Object>) value).stream().map(Runner::plain).collect(Collectors.toList());
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return value;
    }
}
