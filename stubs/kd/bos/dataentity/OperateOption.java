/* Stand-in for the host platform's operation option: string variables handed to an operation's plug-ins. */
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.getOrDefault(key, defaultValue);
    }

    /** The live map of variables. */
    public Map<String, String> getVariables() {
        return variables;
    }
}
