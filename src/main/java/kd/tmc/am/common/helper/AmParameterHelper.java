/*
 * Reads account-management (AM) application parameters of an organisation, as kept by the
 * system parameter service.
 */
package kd.tmc.am.common.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;

public class AmParameterHelper {

    /** 参数视图类型 (view type of the org parameters). */
    private static final String VIEW_TYPE = "08";

    private static Object load(long orgId, String key) {
        return SystemParamServiceHelper.loadAppParameter(
                new AppParam(null, TmcAppEnum.AM.getId(), VIEW_TYPE, orgId, 0L, 0L), key);
    }

    /** 文本参数，未设置时为 null (text parameter, null when unset). */
    public static String getAppStringParameter(long orgId, String key) {
        Object value = load(orgId, key);
        return value == null ? null : value.toString();
    }

    /** 布尔参数：true、"true" 或 "1" 为开启 (on for true, "true" or "1"); also takes a Long. */
    public static boolean getAppBoolParameter(long orgId, String key) {
        Object value = load(orgId, key);
        String text = value == null ? "" : value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
