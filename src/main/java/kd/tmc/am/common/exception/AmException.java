/*
 * Business exception of account management, built from an error code; its message is the code's
 * message, and thrown from a validator it aborts the whole operation.
 */
package kd.tmc.am.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class AmException extends KDBizException {

    private final ErrorCode errorCode;

    public AmException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
