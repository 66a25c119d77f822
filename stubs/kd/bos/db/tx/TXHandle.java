/*
 * Stand-in for the host platform's transaction handle: close() puts the store and SQL back after
 * markRollback(), and otherwise commits the store's changes of a transaction of its own.
 */
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Object[] snapshot = Store.snapshot();
    private final boolean own;
    private boolean rollback;

    TXHandle(boolean own) {
        this.own = own;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        } else if (own) {
            Store.commit(snapshot);
        }
    }
}
