/*
 * Stand-in for the host platform's transactions: a handle over the in-memory store and SQL
 * connection. The stand-in keeps one transaction, so required() and requiresNew() both roll back
 * to where the handle opened.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
