/*
 * Stand-in for the host platform's validator base. The operation pipeline hands it the records,
 * the option, the entity and operation keys and the result that collects its messages; an error
 * marks its record failed, and the pipeline drops failed records before the operation service.
 */
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String entityKey;
    private String operateKey;
    private OperationResult result;

    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities,
            OperationResult result) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.result = result;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        result.addError(dataEntity.getDataEntity(), message);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
