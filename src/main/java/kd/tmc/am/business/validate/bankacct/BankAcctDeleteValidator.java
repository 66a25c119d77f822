/*
 * Checks whether bank accounts may be deleted and adds an error per record instead of throwing. It
 * first merges a fixed list of entity ids into the option variable ignorerefentityids, and does
 * this before any early return. An isneedvalidate value of "false" then skips all checks.
 * Otherwise, each record is rejected when its company's AM001 parameter is "1", when its bank has
 * an org outside an ifm delete, or when it has a pending management transfer.
 */
package kd.tmc.am.business.validate.bankacct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.am.common.helper.AmParameterHelper;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TmcParamEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
* 删除校验器
*
*/
public class BankAcctDeleteValidator extends AbstractTmcBizOppValidator {

    /**
     * Comma-separated entity ids that get appended to ignorerefentityids.
     */
    private static String IGNORE_ENTITYS = "mrm_rate_predict_data,mrm_rate_draft_datatpl,"
            + "mrm_rate_draft_data_f7,mrm_rate_draft_data,mrm_exrate_draft_data_in,mrm_exrate_draft_data_f7,"
            + "mrm_exrate_draft_data_ca,mrm_exrate_draft_data,fpm_report_process,fpm_report,cdm_banklog,"
            + "bei_genbalance_log,bei_banklog_h,bei_banklog,am_accopenbill";


    @Override
    public List<String> getSelector() {
        super.getSelector();
        // Fields read from each record by validate.
        List<String> sic = new ArrayList<>();
        sic.add("company");
        sic.add("finorgtype");
        sic.add("bank");
        sic.add("bankaccountnumber");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        String innerAcctIgnores = getOption().getVariables().get("ignorerefentityids");
        // For example, a caller value "x" becomes the fixed list followed by ",x"; an empty value
        // leaves just the fixed list.
        String allIgnoreEntities = EmptyUtil.isEmpty(innerAcctIgnores) ? IGNORE_ENTITYS : IGNORE_ENTITYS + "," + innerAcctIgnores;
        getOption().getVariables().put("ignorerefentityids", allIgnoreEntities);
        Map<String, String> variables = getOption().getVariables();
        String isNeedValidate = variables.get("isneedvalidate");
        // Only the exact string "false" skips the checks; an absent value still runs them.
        if (Objects.equals(isNeedValidate, String.valueOf(false))) {
            return;
        }
        AmBizResource amBizResource = new AmBizResource();
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject bankAcct = data.getDataEntity();
            DynamicObject company = bankAcct.getDynamicObject("company");
            // The AM001 parameter is read as a string, and "1" means it is on.
            String isOpenByProcess = AmParameterHelper.getAppStringParameter(company.getLong("id"),
                    TmcParamEnum.AM001.getValue());
            if ("1".equals(isOpenByProcess)) {
                this.addErrorMessage(data, amBizResource.getDeleteOrgError());
            }
            // Loads only the org field of the bank from bd_finorginfo.
            DynamicObject bank = TmcDataServiceHelper.loadSingle(
                    bankAcct.getDynamicObject("bank").getPkValue(),
                    "bd_finorginfo", "org");
            DynamicObject org = bank.getDynamicObject("org");
            //资金平台来的开户行禁止删除账户
            boolean fromIfm = Boolean.parseBoolean(variables.get("deletefromifm"));
            if (EmptyUtil.isNoEmpty(org) && !fromIfm) {
                this.addErrorMessage(data, amBizResource.getDeleteAcctError());
            }
            //删除时是否存在在途的管理权转让单
            if(BankAcctHelper.existUnAuditAccountManageTransfer(bankAcct.getPkValue())){
                // The message is formatted with the account's number.
                this.addErrorMessage(data,  ResManager.loadKDString("银行账户“%s”存在在途的管理权转让单，不允许操作“删除”。","BankAcctDeleteValidator_01","tmc-am-business", new Object[]{bankAcct.getString("bankaccountnumber")}));
            }
        }
    }
}
