/* Stand-in for the treasury framework's remote call result: a bean that fastjson fills from the
 * service's JSON answer (status code and message). */
package kd.tmc.fbp.common.constant;

public class RpcResult {

    private String statusCode;
    private String message;

    public RpcResult() {
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
