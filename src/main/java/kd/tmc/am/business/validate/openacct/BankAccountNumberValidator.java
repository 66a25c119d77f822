/*
 * Rejects a record when the bank-enterprise interface is enabled and its bank account number
 * contains a space. Both fields are added to the selector so validate can read them, and each
 * entity gets at most one error.
 */
package kd.tmc.am.business.validate.openacct;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class BankAccountNumberValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bankaccountnumber");
        selector.add("issetbankinterface");
        return selector;
    }
    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            boolean setBankInterface = data.getBoolean("issetbankinterface");
            String bankAccountNumber = data.getString("bankaccountnumber");
            // A null account number counts as having no space and passes. Only the plain space
            // character is checked, so tabs or other whitespace are not caught.
            boolean hasSpace = bankAccountNumber != null && bankAccountNumber.contains(" ");
            if (setBankInterface && hasSpace) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银行账号包含非法字符，开通银企接口的银行账号不允许存在空格。",
                    "BankAccountNumberFormatValidator_0", "tmc-am-business"));
            }
        }
    }
}
