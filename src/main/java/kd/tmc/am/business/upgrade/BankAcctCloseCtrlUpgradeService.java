/*
 * Upgrade step, run before the SQL scripts, that seeds the account-close control parameter. It
 * acts only when t_am_acctclosebill has no rows with fid above zero. It then finds
 * system-parameter records whose data mentions both bankacctclosectrlitem and am_parameter with
 * view type 08. For each such org it saves the AM app parameter with every close-control item
 * enabled. Any failure is caught and reported through the UpgradeResult instead of propagating.
 */
package kd.tmc.am.business.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BankAcctCloseCtrlUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BankAcctCloseCtrlUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is warning whatever the outcome; only the catch block marks the result
        // unsuccessful.
        result.setEl("warning");
        try {
            result.setLog("state up BankAcctCloseCtrlUpgradeService");
            String sql = " SELECT count(1) cnt  FROM t_am_acctclosebill WHERE fid > 0 ";
            DynamicObjectCollection acctCloseBillCnt = SingleORM.query(null, sql, null);
            long closeBillCnt = acctCloseBillCnt.get(0).getLong("cnt");
            logger.info("BankAcctCloseCtrlUpgradeService t_am_acctclosebill count：{}",closeBillCnt);
            // If any close bill exists, seeding is skipped entirely and existing parameter values
            // are left as they are.
            if(closeBillCnt == 0L ){
                // am_parameter  销户控制保存到系统参数里
                QFilter qFilter = new QFilter("fdata", "like","%bankacctclosectrlitem%");
                qFilter.and("fdata","like","%am_parameter%");
                qFilter.and("fviewtypeid","=","08");
                DynamicObjectCollection sysParams   = QueryServiceHelper.query("bos_svc_sysparameter", "forgid", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(sysParams)) {
                    Map<String, Object> paramMap = new HashMap<>(6);
                    // 若有该参数，则全部开启
                    // 对应的值分别是银行账户关闭前控制项（,pay_handle,rec_handle,agent_handle,transup_handle,transdown_handle,transhandle_handle,exchange_handle,cashmgtinit_handle,journalcheck_handle,acctbal_handle,）
                    paramMap.put("bankacctclosectrlitem", ",pay_handle,rec_handle,agent_handle,transup_handle,transdown_handle,transhandle_handle,exchange_handle,cashmgtinit_handle,journalcheck_handle,acctbal_handle,");
                    for (DynamicObject sysParam : sysParams) {
                        long orgId = sysParam.getLong("forgid");
                        // Each matching org gets its own AppParam for the AM app with view type
                        // 08.
                        AppParam appParam = new AppParam(null, TmcAppEnum.AM.getId(), "08", orgId, 0L, 0L);
                        ParamOperationResult paramOperationResult = SystemParamServiceHelper.saveAppParameter(appParam, paramMap);
                        // The first failed save throws, and the catch turns it into a failed
                        // result. Orgs after it are not updated, while those already saved stay
                        // saved.
                        if (!paramOperationResult.isSuccess()) {
                            throw new KDBizException(paramOperationResult.getMesseage());
                        }
                    }
                }
            }
            result.setLog("end up BankAcctCloseCtrlUpgradeService");
        }catch (Exception e){
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error(e.getMessage());
            logger.error(result.getErrorInfo());
        }
        return result;
    }
}
