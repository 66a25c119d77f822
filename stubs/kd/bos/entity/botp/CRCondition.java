/* Stand-in for the host platform's stored condition: JSON {"filterCondition": {"conditions": [...]}}. */
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
