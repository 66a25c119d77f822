/* Stand-in for the host platform's operation service: runs the operation pipeline on stored records. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        return Operations.execute(operateKey, entity, Operations.load(entity, pks), option);
    }
}
