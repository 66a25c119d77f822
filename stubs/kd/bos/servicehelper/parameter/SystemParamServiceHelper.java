/*
 * Stand-in for the host platform's application parameter service. Parameters are kept per org and
 * view type in bos_svc_sysparameter records: fdata holds them as JSON, with "formid" naming the
 * application's parameter form ("<app id>_parameter").
 */
package kd.bos.servicehelper.parameter;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SystemParamServiceHelper {

    private static DynamicObject row(AppParam param) {
        return BusinessDataServiceHelper.loadSingle("bos_svc_sysparameter", "forgid,fviewtypeid,fdata", new QFilter[]{
                new QFilter("forgid", "=", param.getOrgId()), new QFilter("fviewtypeid", "=", param.getViewType()),
                new QFilter("fdata", "like", "%\"formid\":\"" + param.getAppId() + "_parameter\"%")});
    }

    /** Merges the parameters into those the org already has. */
    public static ParamOperationResult saveAppParameter(AppParam param, Map<String, Object> values) {
        if (param.getOrgId() <= 0) {
            return new ParamOperationResult(false, "组织不能为空");
        }
        DynamicObject row = row(param);
        JSONObject data = row == null ? new JSONObject() : JSON.parseObject(row.getString("fdata"));
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("bos_svc_sysparameter");
            row.set("forgid", param.getOrgId());
            row.set("fviewtypeid", param.getViewType());
            data.put("formid", param.getAppId() + "_parameter");
        }
        data.putAll(values);
        row.set("fdata", data.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{row});
        return new ParamOperationResult(true, "");
    }

    /** The parameter's value for the org, or null when it has none. */
    public static Object loadAppParameter(AppParam param, String key) {
        DynamicObject row = row(param);
        return row == null ? null : JSON.parseObject(row.getString("fdata")).get(key);
    }
}
