/*
 * Submit check for a bank account close bill: each bill whose accountbank field is set is passed
 * to the shared close-account check with the operation key unchanged, and every returned message
 * becomes an error on that bill.
 */
package kd.tmc.am.business.validate.closeacct;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.BankAcctCloseHelper;

/**
 * 银行账户，提交校验
 *
 */

public class BankAcctCloseSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> sic = new ArrayList<>();
        sic.add("accountbank");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject obj = data.getDataEntity();
            DynamicObject bankAcct = obj.getDynamicObject("accountbank");
            // Bills without an account are skipped, so this validator gives them no error.
            if (bankAcct == null) {
                continue;
            }

            // A null or empty list from the helper adds nothing.
            List<String> errorMsgList = BankAcctCloseHelper.bankAcctCloseCheck(bankAcct, getOperateKey());
            if (errorMsgList != null && errorMsgList.size() > 0) {
                for (String errorMsg : errorMsgList) {
                    addErrorMessage(data, errorMsg);
                }
            }
        }
    }
}
