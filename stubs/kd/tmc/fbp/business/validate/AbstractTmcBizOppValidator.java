/* Stand-in for the treasury framework's validator base: validate() hands the records to validate(records). */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void validate() {
        validate(dataEntities);
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;
}
