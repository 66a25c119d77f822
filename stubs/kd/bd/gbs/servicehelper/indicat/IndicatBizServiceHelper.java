/*
 * Stand-in for the indicator centre, which can't be had. Its pending periods per indicator code come
 * from the runner's data file ("indicatorPeriods"); it keeps the values pushed to it, removes the
 * periods it is told to clean and marks disabled schedules. Each call answers true only when it did
 * its work; a call the data file's "refuse" names does nothing and answers false.
 */
package kd.bd.gbs.servicehelper.indicat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bos.host.Services;

public class IndicatBizServiceHelper {

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> periods() {
        return (Map<String, List<String>>) Services.kept().computeIfAbsent("indicator pending periods", k -> {
            Map<String, List<String>> map = new LinkedHashMap<>();
            JSONObject pending = Services.settings().getJSONObject("indicatorPeriods");
            if (pending != null) {
                pending.forEach((code, list) -> map.put(code, new ArrayList<>(pending.getJSONArray(code).toJavaList(String.class))));
            }
            return map;
        });
    }

    @SuppressWarnings("unchecked")
    private static List<String> kept(String name) {
        return (List<String>) Services.kept().computeIfAbsent(name, k -> new ArrayList<String>());
    }

    private static boolean refused(String call) {
        JSONObject refuse = Services.settings().getJSONObject("refuse");
        boolean refused = refuse != null && refuse.containsKey(call);
        Services.receive("indicator centre " + call + (refused ? ": refused" : ""));
        return refused;
    }

    public static Map<String, String[]> getIndicatPeriodRange(String[] codes) {
        Map<String, String[]> result = new LinkedHashMap<>();
        for (String code : codes) {
            List<String> list = periods().get(code);
            if (list != null && !list.isEmpty()) {
                result.put(code, list.toArray(new String[0]));
            }
        }
        return result;
    }

    /** Keeps each value whose code and period are pending. */
    public static boolean pushIndicatData(List<IndicatBizArgs> values) {
        if (refused("pushIndicatData") || values.isEmpty()) {
            return false;
        }
        for (IndicatBizArgs v : values) {
            List<String> pending = periods().get(v.getIndicatorCode());
            if (pending == null || !pending.contains(v.getPeriod())) {
                return false;
            }
        }
        values.forEach(v -> kept("indicator values").add(v.toString()));
        return true;
    }

    /** Removes the given periods; true only when each of them was pending. */
    public static boolean cleanIndicatPeriodRange(Map<String, String[]> range) {
        if (refused("cleanIndicatPeriodRange")) {
            return false;
        }
        boolean all = true;
        for (Map.Entry<String, String[]> e : range.entrySet()) {
            List<String> pending = periods().getOrDefault(e.getKey(), new ArrayList<>());
            for (String period : e.getValue()) {
                all &= pending.remove(period);
            }
        }
        return all;
    }

    public static boolean disableSchedule(String... codes) {
        if (refused("disableSchedule")) {
            return false;
        }
        kept("indicator disabled schedules").addAll(Arrays.asList(codes));
        return true;
    }
}
