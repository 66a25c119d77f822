/* Stand-in for the host platform's filter builder: a filter condition becomes one QFilter (null when it has no condition). */
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignored) {
        this.type = type;
        this.condition = condition;
    }

    /** ANDs the conditions; a field the entity doesn't declare throws. */
    public void buildFilter(boolean ignored) {
        filter = null;
        for (Map<String, Object> c : condition == null ? java.util.List.<Map<String, Object>>of() : condition.getConditions()) {
            String field = String.valueOf(c.get("field"));
            Metadata.resolve(type, field);
            QFilter next = new QFilter(field, String.valueOf(c.get("compare")), c.get("value"));
            filter = filter == null ? next : filter.and(next);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
