/*
 * Stand-in for the bank-enterprise server, which can't be had. It records each account upload or
 * delete it receives, and answers the interface options configured for an account's bank in the
 * data file ("bankInterfaces": bank id to {option value: option name}).
 */
package kd.tmc.service.servicehlper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Services;

public class BankServiceHelper {

    public static void syncAccount(DynamicObject account, boolean isDelete) {
        Services.receive("bank server " + (isDelete ? "delete" : "upload") + " account " + account.getPkValue() + " "
                + account.getString("bankaccountnumber"));
    }

    public static void syncAccount(List<DynamicObject> accounts, Boolean isDelete) {
        accounts.forEach(a -> syncAccount(a, isDelete));
    }

    public static Map<String, String> getBankLoginId(DynamicObject account) {
        Map<String, String> options = new LinkedHashMap<>();
        JSONObject all = Services.settings().getJSONObject("bankInterfaces");
        DynamicObject bank = account.getDynamicObject("bank");
        JSONObject configured = all == null || bank == null ? null : all.getJSONObject(String.valueOf(bank.getPkValue()));
        if (configured != null) {
            configured.forEach((k, v) -> options.put(k, String.valueOf(v)));
        }
        return options;
    }
}
