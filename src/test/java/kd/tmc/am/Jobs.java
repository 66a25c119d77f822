package kd.tmc.am;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Runner;

/** Runs jobs the way a user does: the runner on a data file of examples/, optionally with changes merged in. */
public final class Jobs {

    private Jobs() {
    }

    /** What the runner prints for the example data file with the patch merged in. */
    public static String run(String example, String patch, String... args) {
        try {
            String text = new String(Files.readAllBytes(Paths.get("examples", example)), StandardCharsets.UTF_8);
            JSONObject data = JSON.parseObject(text, Feature.OrderedField);
            if (patch != null) {
                merge(data, JSON.parseObject(patch, Feature.OrderedField));
            }
            return Runner.run(data.toJSONString(), args);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Objects merge key by key; arrays of records with ids merge by id (a new id is appended); other values replace. */
    private static void merge(JSONObject target, JSONObject patch) {
        for (Map.Entry<String, Object> e : patch.entrySet()) {
            Object old = target.get(e.getKey());
            if (old instanceof JSONObject && e.getValue() instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) e.getValue());
            } else if (old instanceof JSONArray && e.getValue() instanceof JSONArray && ((JSONArray) e.getValue()).stream()
                    .allMatch(o -> o instanceof JSONObject && ((JSONObject) o).get("id") != null)) {
                for (Object item : (JSONArray) e.getValue()) {
                    JSONObject same = ((JSONArray) old).stream().map(o -> (JSONObject) o)
                            .filter(o -> ((JSONObject) item).get("id").equals(o.get("id")))
                            .findFirst().orElse(null);
                    if (same == null) {
                        ((JSONArray) old).add(item);
                    } else {
                        merge(same, (JSONObject) item);
                    }
                }
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }
}
