/* Stand-in for the host platform's result of saving parameters: success flag and message (the
 * getter is spelled getMesseage, as the callers use it). */
package kd.bos.entity.param;

public class ParamOperationResult {

    private final boolean success;
    private final String message;

    public ParamOperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMesseage() {
        return message;
    }
}
