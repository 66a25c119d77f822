/*
 * Part of the stand-in host: the state of the outside services that can't be had. Their settings
 * come from the "services" section of the runner's data file; what they receive is logged, and
 * what they keep is held here, so the runner can print both.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public final class Services {
    private static JSONObject settings = new JSONObject();
    private static final List<String> RECEIVED = new ArrayList<>();
    private static final Map<String, Object> KEPT = new LinkedHashMap<>();

    private Services() {
    }

    public static void configure(JSONObject services) {
        settings = services == null ? new JSONObject() : services;
        RECEIVED.clear();
        KEPT.clear();
    }

    /** The data file's settings for the outside services. */
    public static JSONObject settings() {
        return settings;
    }

    /** Logs what an outside service received. */
    public static void receive(String line) {
        RECEIVED.add(line);
    }

    public static List<String> received() {
        return RECEIVED;
    }

    /** What the outside services keep, by name; a service adds its own entry. */
    public static Map<String, Object> kept() {
        return KEPT;
    }
}
