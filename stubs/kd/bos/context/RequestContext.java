// 平台请求上下文的替身：当前用户、租户、账套与请求号；示例与测试通过 setter 设置，
// 当前线程可用 set(..) 绑定自己的上下文（如切换租户），未绑定时使用进程共享的上下文
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext SHARED = new RequestContext();
    private static final ThreadLocal<RequestContext> BOUND = new ThreadLocal<>();

    private String userId;
    private String userName;
    private String tenantCode;
    private String accountId;
    private String requestId = UUID.randomUUID().toString();

    public static RequestContext get() {
        RequestContext ctx = BOUND.get();
        return ctx != null ? ctx : SHARED;
    }

    /** 给当前线程绑定上下文；传 null 则回到共享上下文 */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            BOUND.remove();
        } else {
            BOUND.set(ctx);
        }
    }

    /** 复制一份上下文（切换租户或交给其他线程时用） */
    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.userName = userName;
        c.tenantCode = tenantCode;
        c.accountId = accountId;
        c.requestId = requestId;
        return c;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
