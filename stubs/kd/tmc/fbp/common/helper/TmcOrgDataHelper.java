/* Stand-in for the treasury framework's org permission helper: the orgs a user may act for, from the data file ("authorizedOrgs": user id to org ids). */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Services;

public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(Long userId, String bizAppId, String entityKey, String permItemId) {
        JSONObject all = Services.settings().getJSONObject("authorizedOrgs");
        List<Long> orgs = new ArrayList<>();
        if (all != null && all.getJSONArray(String.valueOf(userId)) != null) {
            orgs.addAll(all.getJSONArray(String.valueOf(userId)).toJavaList(Long.class));
        }
        return orgs;
    }
}
