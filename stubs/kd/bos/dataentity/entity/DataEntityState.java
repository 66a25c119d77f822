/* Stand-in for the host platform's record state: whether the record was loaded from the store. */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
