/* Stand-in for the treasury framework's remote call status codes. */
package kd.tmc.fbp.common.constant;

public class RpcResultStatusCode {

    public static final String SUCCESS = "SUCCESS";
    public static final String ERROR = "ERROR";
}
