// 平台数据库路由的替身：库由当前租户决定，路由标识不用
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
