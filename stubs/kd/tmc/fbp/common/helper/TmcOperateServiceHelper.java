/* Stand-in for the treasury framework's operation helper: the host's operation pipeline (the flag of the by-id form is taken and not used). */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entity, DynamicObject[] data, OperateOption option) {
        return Operations.execute(operateKey, entity, data, option);
    }

    public static OperationResult execOperate(String operateKey, String entity, Object[] pks, OperateOption option,
            boolean flag) {
        return Operations.execute(operateKey, entity, Operations.load(entity, pks), option);
    }

    /** The messages of a result; empty for none. */
    public static String decodeErrorMsg(OperationResult result) {
        return result == null ? "" : result.getMessage();
    }
}
