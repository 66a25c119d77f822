/* Stand-in for the host platform's grouping step of a data set: GROUP BY the fields, with counts. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] fields;
    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add("COUNT(*) AS \"" + alias + "\"");
        return this;
    }

    public DataSet finish() {
        String keys = String.join(", ", fields);
        List<String> columns = new ArrayList<>(List.of(fields));
        columns.addAll(aggregates);
        return new DataSet("SELECT " + String.join(", ", columns) + " FROM (" + source.sql + ") Q GROUP BY " + keys,
                source.params);
    }
}
