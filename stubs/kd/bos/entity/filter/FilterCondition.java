/* Stand-in for the host platform's filter condition: a list of {"field", "compare", "value"} conditions, all to hold. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {
    private List<Map<String, Object>> conditions = new ArrayList<>();

    public List<Map<String, Object>> getConditions() {
        return conditions;
    }

    public void setConditions(List<Map<String, Object>> conditions) {
        this.conditions = conditions;
    }
}
