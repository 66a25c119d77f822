/* Stand-in for the host platform's transactions: a new handle over the in-memory store and SQL connection. */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
