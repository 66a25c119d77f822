/* Stand-in for the treasury framework's virtual bank helper: whether a bank category is a virtual bank, from the data file ("virtualBankCates"). */
package kd.tmc.fbp.common.helper;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Services;

public class VisibleVirtualAcctHelper {

    public static Boolean checkVirtualAcct(Long bankCateId) {
        JSONArray cates = Services.settings().getJSONArray("virtualBankCates");
        return cates != null && cates.toJavaList(Long.class).contains(bankCateId);
    }
}
