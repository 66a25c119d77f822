/* Stand-in for the host platform's scheduled task base class: the runner calls execute with the
 * request context and the task parameters. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    public boolean isSupportReSchedule() {
        return false;
    }
}
