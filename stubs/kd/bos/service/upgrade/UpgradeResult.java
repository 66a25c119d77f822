/* Stand-in for the host platform's upgrade step result: success (true unless set otherwise), error
 * info, error level and a log that collects one line per setLog call. */
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success = true;
    private String errorInfo;
    private String el;
    private final StringBuilder log = new StringBuilder();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getLog() {
        return log.toString();
    }

    public void setLog(String line) {
        log.append(line).append('\n');
    }
}
