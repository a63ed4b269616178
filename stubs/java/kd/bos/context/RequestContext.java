// Stand-in of the host platform's request context: the current user and the client's user agent.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private final String userAgent = "";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getTenantId() {
        return "demo";
    }

    public String getAccountId() {
        return "demo";
    }
}
