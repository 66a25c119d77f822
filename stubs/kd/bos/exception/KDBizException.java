/* Stand-in for the host platform's business exception: an unchecked exception carrying a message
 * for the user, thrown by validators and services to abort an operation. */
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
