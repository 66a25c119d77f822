/*
 * Rejects the organisation data fix for any selected bank account that already has a management
 * transfer record or a transfer document still in progress. One query loads the transfer records
 * for every account in the batch at once. Each account is then checked against those records
 * first, and only if none is found is the helper asked about unaudited transfer documents, so an
 * account gets at most one error.
 */
package kd.tmc.am.business.validate.bankacct.management;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 银行账户组织错误数据修复校验器
 */
public class BankAcctOrgDataFixValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists the account fields the framework loads before validate runs: company, account number
     * and creating organisation.
     */
    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> selector = new ArrayList<>();
        selector.add("company");
        selector.add("bankaccountnumber");
        selector.add("createorg");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 查询已存在管理权转让记录的账户
        DynamicObjectCollection transferRecord = QueryServiceHelper.query("am_management_transfer", "id, accountbank.id", new QFilter[]{new QFilter("accountbank", "in", Arrays.stream(dataEntity).map(acct -> acct.getDataEntity().getLong("id")).collect(Collectors.toList()))});
        // Holds only the referenced account ids, so a later membership test is a set lookup
        // however many transfer records share an account.
        Set<Long> transferAcctIds = transferRecord.stream().map(transfer -> transfer.getLong("accountbank.id")).collect(Collectors.toSet());

        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject bankAcct = data.getDataEntity();
            // 校验不通过条件--1.存在管理权转让记录
            if (transferAcctIds.contains(bankAcct.getLong("id"))) {
                this.addErrorMessage(data, ResManager.loadKDString("银行账户已存在管理权转让记录，请通过管理权转让修复数据。", "BankAcctOrgDataFixValidator_1", "tmc-am-business", new Object[0]));
            } else if (BankAcctHelper.existUnAuditAccountManageTransfer(bankAcct.getPkValue())) {
                // 校验不通过条件--2.存在未审核的管理权转让单
                this.addErrorMessage(data, ResManager.loadKDString("银行账户存在在途的管理权转让单，请确认。", "BankAcctManageTransferValidator_03", "tmc-am-business", new Object[0]));
            }
        }
    }
}
