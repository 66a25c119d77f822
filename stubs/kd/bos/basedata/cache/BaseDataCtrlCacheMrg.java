/* Stand-in for the host platform's base data control cache; the stand-in host caches nothing, so a clear is only recorded. */
package kd.bos.basedata.cache;

import kd.bos.host.Services;

public class BaseDataCtrlCacheMrg {

    public static String getType4BaseDataFilter() {
        return "basedatafilter";
    }

    public static void clearCache(String type, String key) {
        Services.receive("cache clear " + type + " " + key);
    }
}
