/*
 * Blocks submission of a basic deposit account opening application when the company's
 * ischeckonebasic parameter is on and BankAcctHelper.checkOneBasicAccount reports a conflict for
 * this bill and company. Only company, billstatus and acctstyle are added to the selector.
 */
package kd.tmc.am.business.validate.openacct;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.am.common.helper.AmParameterHelper;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 提交校验
 */
public class OpenAcctSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        final List<String> selector = super.getSelector();
        selector.add("company");
        selector.add("billstatus");
        selector.add("acctstyle");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            final DynamicObject openDetail = data.getDataEntity();
            DynamicObject company = openDetail.getDynamicObject("company");
            String acctStyle = openDetail.getString("acctstyle");
            Long companyId = company.getLong("id");
            boolean isCheckOneBasic = AmParameterHelper.getAppBoolParameter(companyId, "ischeckonebasic");
            // acctstyle is compared ignoring case, so "BASIC" also counts. The helper call comes
            // last in the condition, so it runs only for basic accounts with the parameter on.
            if ("basic".equalsIgnoreCase(acctStyle) && isCheckOneBasic && BankAcctHelper.checkOneBasicAccount(openDetail, companyId)) {
                this.addErrorMessage(data, ResManager.loadKDString("申请失败，该申请公司已经存在申请【基本存款账户】的开户申请。",
                        "BankAccOpenBillValidator_1", "tmc-am-business"));
            }
        }
    }
}
