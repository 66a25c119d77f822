/* Stand-in for the host platform's join step of two data sets: a LEFT JOIN on one field each. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    /** Each selected field is taken from the left set when it has it, else from the right. */
    public DataSet finish() {
        List<String> leftColumns = left.columns();
        List<String> columns = new ArrayList<>();
        for (String f : fields) {
            boolean fromLeft = leftColumns.stream().anyMatch(f::equalsIgnoreCase);
            columns.add((fromLeft ? "L." : "R.") + f + " AS \"" + f + "\"");
        }
        List<Object> params = new ArrayList<>(left.params);
        params.addAll(right.params);
        return new DataSet("SELECT " + String.join(", ", columns) + " FROM (" + left.sql + ") L LEFT JOIN ("
                + right.sql + ") R ON L." + leftField + " = R." + rightField, params);
    }
}
