/*
 * Stand-in for the host platform's transactions: a handle over the in-memory store and SQL
 * connection. required() joins the transaction around it; requiresNew() commits the store's records
 * it changed as its own, so a later rollback around it keeps them. SQL keeps one transaction.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }

    public static TXHandle required() {
        return new TXHandle(false);
    }
}
