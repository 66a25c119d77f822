/* Stand-in for the host platform's transaction handle: close() puts the store and SQL back after markRollback(). */
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Object[] snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
