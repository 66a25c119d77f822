/*
 * Validates bank accounts themselves, not close bills. Unless the isneedvalidate option variable
 * is set, it rejects accounts whose institution type is clearing house or finance company, then
 * adds every message from the shared close-account check. The institution-type error does not stop
 * the shared check, so one account can get several errors.
 */
package kd.tmc.am.business.validate.closeacct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.BankAcctCloseHelper;

public class BankAcctCloseValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> sic = new ArrayList<>();
        sic.add("finorgtype");
        sic.add("currency");
        sic.add("company");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Any non-blank value of isneedvalidate skips every check for the whole batch; a missing
        // or blank value runs them.
        Map<String, String> variables = this.getOption().getVariables();
        String isneedvalidate = variables.get("isneedvalidate");
        if (StringUtils.isBlank(isneedvalidate)) {
            AmBizResource amBizResource = new AmBizResource();
            for (ExtendedDataEntity data : dataEntity) {
                DynamicObject bankAcct = data.getDataEntity();
                String finorgType = bankAcct.getString("finorgtype");
                if (finorgType.equals(FinOrgTypeEnum.CLEARINGHOUSE.getName()) || finorgType.equals(FinOrgTypeEnum.FINCOMP.getName())) {
                    addErrorMessage(data, amBizResource.getDeleteAcctError());
                }

                // Only the closeacct key is replaced, by an empty string; any other key reaches
                // the helper as it is.
                String operateKey = "closeacct".equals(getOperateKey()) ? "" : getOperateKey();
                List<String> errorMsgList = BankAcctCloseHelper.bankAcctCloseCheck(bankAcct, operateKey);
                if (errorMsgList != null && errorMsgList.size() > 0) {
                    for (String errorMsg : errorMsgList) {
                        addErrorMessage(data, errorMsg);
                    }
                }
            }
        }
    }
}
