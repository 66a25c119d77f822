/*
 * Stand-in for the host platform's call into another application's service. The one service called
 * here, the cdm electronic ticket direct-connection settings (EleTicDirConSetSyncService), can't be
 * had: this keeps its settings per account (save adds or updates them, delete removes them) and
 * answers an RpcResult JSON; it can't take an account without a bank account number, and answers
 * ERROR (keeping nothing) when given one.
 */
package kd.bos.servicehelper;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Services;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String appId, String app, String service, String method, Object... params) {
        if (!"EleTicDirConSetSyncService".equals(service)) {
            throw new IllegalArgumentException("No stand-in for service " + app + "." + service);
        }
        DynamicObject[] accounts = (DynamicObject[]) params[0];
        String action = (String) params[1];
        Map<Object, String> settings = (Map<Object, String>) Services.kept()
                .computeIfAbsent("ticket settings", k -> new TreeMap<Object, String>());
        StringBuilder ids = new StringBuilder();
        RpcResult result = new RpcResult();
        result.setStatusCode(RpcResultStatusCode.SUCCESS);
        for (DynamicObject account : accounts) {
            ids.append(' ').append(account.getPkValue());
            if ("save".equals(action) && account.getString("bankaccountnumber").isEmpty()) {
                result.setStatusCode(RpcResultStatusCode.ERROR);
                result.setMessage("账户" + account.getPkValue() + "没有银行账号");
            }
        }
        Services.receive("ticket settings " + action + ids);
        for (DynamicObject account : accounts) {
            if ("delete".equals(action)) {
                settings.remove(account.getPkValue());
            } else if (RpcResultStatusCode.SUCCESS.equals(result.getStatusCode())) {
                settings.put(account.getPkValue(), account.getString("bankaccountnumber"));
            }
        }
        return JSON.toJSONString(result);
    }
}
