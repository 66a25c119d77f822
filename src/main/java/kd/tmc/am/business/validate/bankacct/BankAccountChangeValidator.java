/*
 * Checks bank accounts selected for a change operation before it goes ahead, and throws on most
 * violations. getSelector adds the account fields that validate later reads. validate first
 * applies rules to the whole selection: only one company, several accounts of that company only
 * when the AM003 parameter is on, and one account classification with at most one "I" account. It
 * then checks each account for an open change application, the user's authority over its creating
 * organisation, a blocked status, the single basic account rule and an unaudited management
 * transfer.
 */
package kd.tmc.am.business.validate.bankacct;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.errorcode.BankAcctErrorCode;
import kd.tmc.am.common.exception.AmException;
import kd.tmc.am.common.helper.AmParameterHelper;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.am.common.resource.BankAcctBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcParamEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

public class BankAccountChangeValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // The parent's field list is extended so that every field validate reads, including the
        // nested company and createorg references, is loaded with the entities.
        List<String> selector = super.getSelector();
        selector.add("createorg");
        selector.add("company");
        selector.add("acctstatus");
        selector.add("finorgtype");
        selector.add("acctstyle");
        selector.add("bankaccountnumber");
        selector.add("acctclassify");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 变更申请不能批量
        Map<Long, List<ExtendedDataEntity>> companyMaps = Arrays.stream(dataEntity).collect(Collectors.groupingBy(o -> o.getDataEntity().getDynamicObject("company").getLong("id")));
        // Accounts are grouped by company id, and a second company rejects the whole selection, so
        // the loop below runs for at most one group; an empty selection yields no groups.
        if (companyMaps.size() > 1) {
            throw new AmException(new BankAcctErrorCode().NOT_SUPPORT_BATCH());
        }
        for (Map.Entry<Long, List<ExtendedDataEntity>> companyMap : companyMaps.entrySet()) {
            boolean isChangeApplyParam = AmParameterHelper.getAppBoolParameter(companyMap.getKey(), TmcParamEnum.AM003.getValue());
            // With AM003 off, a company may change only one account at a time. For example, two
            // accounts of one company throw, and the message names the first account's number and
            // the company.
            if (!isChangeApplyParam && companyMap.getValue().size() > 1) {
                throw new AmException(new BankAcctErrorCode().BATCH_COMPANY_NO_PARAM(companyMap.getValue().get(0).getDataEntity().getString("bankaccountnumber"), companyMap.getValue().get(0).getDataEntity().getDynamicObject("company").getString("name")));
            }
        }
        // 内部账户不能批量发起变更，也不能与其他类别的账户一起变更
        Map<Object, List<DynamicObject>> acctClassifyMap = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).collect(Collectors.groupingBy(o -> o.getString("acctclassify")));
        // Any mix of classifications is rejected, and so is more than one account classified "I".
        // For example, "I" plus "I" throws, as does "I" plus any other value.
        if (acctClassifyMap.size() > 1 || (acctClassifyMap.get("I") != null && acctClassifyMap.get("I").size() > 1)) {
            throw new KDBizException(ResManager.loadKDString("内部账户不支持批量变更。", "BankAccountChangeValidator_3", "tmc-am-business", new Object[0]));
        }
        String currBizAppId = getOption().getVariableValue("currbizappid");
        // The authorised organisation ids are fetched once for the current user, business app and
        // entity, and are reused for every account below.
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), currBizAppId, getEntityKey(), "47150e89000000ac");
        // 校验
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject bankAcct = extendedDataEntity.getDataEntity();
            boolean isChangeApply = AmParameterHelper.getAppBoolParameter(bankAcct.getDynamicObject("company").getLong("id"), TmcParamEnum.AM003.getValue());
            Set<String> billStatusSet = new HashSet<>();
            billStatusSet.add(BillStatusEnum.AUDIT.getValue());
            billStatusSet.add(BillStatusEnum.BEING.getValue());
            // A change application counts here when it is for this account and its billstatus is
            // neither AUDIT nor BEING.
            QFilter[] filters = {new QFilter("accountbank", "=", bankAcct.getPkValue()), new QFilter("billstatus", "not in", billStatusSet)};
            boolean isExists = QueryServiceHelper.exists("am_changeapply", filters);
            // An existing application blocks the change only when the company's AM003 parameter is
            // on.
            if (isChangeApply && isExists) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s：该账户已存在在途变更单据", "BankAccountChangeValidator_0", "tmc-am-business", new Object[0]), bankAcct.getString("bankaccountnumber")));
            }
            // The account's creating organisation must be among the organisations the user is
            // authorised for.
            if (!authOrgIds.contains(bankAcct.getDynamicObject("createorg").getLong("id"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s：使用权组织无权限对分配的账户做变更操作。", "BankAccountChangeValidator_1", "tmc-am-business", new Object[0]), bankAcct.getString("bankaccountnumber")));
            }
            String acctStatus = bankAcct.getString("acctstatus");
            // Accounts that are frozen, closing or closed cannot start a change.
            if ("freeze".equals(acctStatus) || "closed".equals(acctStatus) || "closing".equals(acctStatus)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s：冻结、销户中、已销户状态的银行账户无法发起变更申请", "BankAccountChangeValidator_2", "tmc-am-business", new Object[0]), bankAcct.getString("bankaccountnumber")));
            }
            String acctStyle = bankAcct.getString("acctstyle");
            boolean isExistBasicAccount = BankAcctHelper.isExistBasicAccount(bankAcct.getDynamicObject("company").getLong("id"), bankAcct.getLong("id"));
            boolean isCheckOneBasic = AmParameterHelper.getAppBoolParameter(bankAcct.getDynamicObject("company").getLong("id"), "ischeckonebasic");
            // This is enforced only when the company's ischeckonebasic parameter is on and this
            // account's style is basic. The helper receives the company and this account's id.
            if (isCheckOneBasic && "basic".equals(acctStyle) && isExistBasicAccount) {
                throw new KDBizException(new BankAcctBizResource().getExistBasicAccount());
            }
            // 存在在途的管理权转让单时，不允许变更
            if (BankAcctHelper.existUnAuditAccountManageTransfer(bankAcct.getPkValue())) {
                // The checks above throw and abort the whole operation, but this one records an
                // error on this entity only and lets the loop go on.
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("银行账户“%s”存在在途的管理权转让单，不允许操作“变更”。", "BankAccountChangeValidator_01", "tmc-am-business", new Object[]{bankAcct.getString("bankaccountnumber")}));
            }
        }
    }
}
