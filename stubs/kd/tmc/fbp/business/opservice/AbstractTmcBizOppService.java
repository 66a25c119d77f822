/*
 * Stand-in for the treasury framework's operation service base. The pipeline calls getSelector,
 * process, (the host's own step), beforeCommit, commits, then afterProcess; handlerException runs
 * when the operation fails before the commit.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {
    protected OperationResult operationResult;
    private OperateOption option;

    public void initialize(OperateOption option) {
        this.option = option;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    public Map<String, String> getOperationVariable() {
        return option.getVariables();
    }
}
