/*
 * EAS 的连接配置：每次从启用的 bas_imageconfig 行读出 IP、端口，以及登录用的账号（clientid）与密码（clientsecret）。
 */
package kd.bos.imageplatform.service;

import kd.bos.dataentity.entity.DynamicObject;

public class EASConfig {

    private final String ip;
    private final String port;
    private final String userName;
    private final String password;

    /**
     * This reads the same enabled row as ImageConfig, through ImageConfig.loadEnabledRow. clientid
     * and clientsecret serve as the EAS login account and password.
     */
    private EASConfig(DynamicObject row) {
        this.ip = row.getString("imagesystermip");
        this.port = row.getString("imageport");
        this.userName = row.getString("clientid");
        this.password = row.getString("clientsecret");
    }

    /**
     * The row is loaded afresh on each call, with no caching. If no configuration is enabled, the
     * call throws KDBizException.
     */
    public static EASConfig getConfig() {
        return new EASConfig(ImageConfig.loadEnabledRow());
    }

    public String getIP() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
