/* Stand-in for the host platform's request context: one shared context holding the current user's
 * id, which the runner sets from the data file. */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    private long userId;

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
