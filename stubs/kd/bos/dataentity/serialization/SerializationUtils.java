/* Stand-in for the host platform's JSON serialization, on fastjson. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static Object fromJsonString(String json, Class<?> type) {
        return JSON.parseObject(json, type);
    }
}
