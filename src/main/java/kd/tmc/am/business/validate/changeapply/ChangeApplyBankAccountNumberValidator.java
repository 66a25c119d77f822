/*
 * Blocks a bank account change application that turns on the bank-enterprise interface when any
 * account on it has a number containing a space. Each document is scanned first for a change row
 * that sets issetbankinterface to true. Only then are its account rows checked, and a document
 * gets at most one error however many accounts fail.
 */
package kd.tmc.am.business.validate.changeapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 银行账户变更申请单-银行账号格式校验
 */
public class ChangeApplyBankAccountNumberValidator extends AbstractTmcBizOppValidator {

    /**
     * Asks the framework to load the account rows with their account number and the change rows
     * with their field and new value.
     */
    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> selector = new ArrayList<>(10);
        selector.add(String.join(".", "entryentity2", "e_accountbank"));
        selector.add(String.join(".", "e_accountbank", "bankaccountnumber"));
        selector.add("entryentity");
        selector.add("e_changefield");
        selector.add("e_afterchange");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
            boolean needCheck = false;
            for (DynamicObject entry : entryEntity) {
                // Both the field name and the new value are lowercased, so a row with
                // "IsSetBankInterface" and "True" still triggers the check.
                String changefield = entry.getString("e_changefield").toLowerCase();
                String afterchange = entry.getString("e_afterchange").toLowerCase();
                if ("issetbankinterface".equals(changefield) && "true".equals(afterchange)) {
                    needCheck = true;
                    break;
                }
            }
            if (needCheck) {
                // 校验账号是否有空格
                DynamicObjectCollection accountEntryEntities = data.getDynamicObjectCollection("entryentity2");
                // Rows with no account are skipped, and only the plain space character counts, so
                // "6222 0001" fails while a number with no space passes.
                boolean hasSpace = accountEntryEntities.stream().anyMatch(s ->
                        EmptyUtil.isNoEmpty(s.getDynamicObject("e_accountbank")) && s.getDynamicObject("e_accountbank").getString("bankaccountnumber").contains(" "));
                if (hasSpace) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行账号包含非法字符，开通银企接口的银行账号不允许存在空格。", "BankAccountNumberFormatValidator_0", "tmc-am-business", new Object[0]));
                }
            }
        }
    }

}
