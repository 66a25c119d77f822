/*
 * Stand-in for the treasury framework's account close check. A plain check: the close-control items
 * enabled in the AM parameter "bankacctclosectrlitem" of the account's company name what must be
 * finished first; for "pay_handle", each unfinished cas_paybill paying from the account is reported.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;

public class BankAcctCloseHelper {

    public static List<String> bankAcctCloseCheck(DynamicObject bankAcct, String operateKey) {
        List<String> messages = new ArrayList<>();
        DynamicObject company = bankAcct.getDynamicObject("company");
        if (company == null) {
            return messages;
        }
        Object items = SystemParamServiceHelper.loadAppParameter(
                new AppParam(null, TmcAppEnum.AM.getId(), "08", company.getLong("id"), 0L, 0L), "bankacctclosectrlitem");
        if (items != null && Arrays.asList(items.toString().split(",")).contains("pay_handle")) {
            for (DynamicObject bill : BusinessDataServiceHelper.load("cas_paybill", "billno", new QFilter[]{
                    new QFilter("payeracctbank", "=", bankAcct.getPkValue()),
                    new QFilter("billstatus", "not in", Arrays.asList("D", "G", "F", "H", "I", "J"))})) {
                messages.add("银行账户“" + bankAcct.getString("bankaccountnumber") + "”存在未完成的付款单“"
                        + bill.getString("billno") + "”，请处理后再销户。");
            }
        }
        return messages;
    }
}
