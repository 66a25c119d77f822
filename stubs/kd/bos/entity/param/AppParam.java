/* Stand-in for the host platform's application parameter key: which application, view type and
 * organisation a set of parameters belongs to. */
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final String viewType;
    private final long orgId;

    public AppParam(Object view, String appId, String viewTypeId, long orgId, long second, long third) {
        this.appId = appId;
        this.viewType = viewTypeId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public long getOrgId() {
        return orgId;
    }
}
