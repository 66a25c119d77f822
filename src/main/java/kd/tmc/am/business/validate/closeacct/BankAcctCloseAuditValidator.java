/*
 * Audit check for a bank account close bill: for each bill with an account in the accountbank
 * field, it runs the shared close-account check under the current operation key. Every message the
 * check returns is added as an error on that bill.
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
 * 银行账户销户，审核校验
 *
 */
public class BankAcctCloseAuditValidator extends AbstractTmcBizOppValidator {
    /**
     * The returned list names only accountbank; the result of the parent call is not added to it.
     */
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
            if (bankAcct == null) {
                continue;
            }

            String operateKey = getOperateKey();
            //内部审核和内部销户检查按审核操作校验
            operateKey = ("inneraudit".equals(operateKey) || "innerclosecheck".equals(operateKey)) ? "audit" : operateKey;
            // The internal keys reach the helper as audit, and any other key is passed unchanged;
            // a null or empty result adds no error.
            List<String> errorMsgList = BankAcctCloseHelper.bankAcctCloseCheck(bankAcct, operateKey);
            if (errorMsgList != null && errorMsgList.size() > 0) {
                for (String errorMsg : errorMsgList) {
                    addErrorMessage(data, errorMsg);
                }
            }
        }
    }
}
