/*
 * 影像系统的连接配置：每次从启用的（enable 为 "A"）bas_imageconfig 行读出地址（imageurl）、IP 与端口。
 */
package kd.bos.imageplatform.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ImageConfig {

    /**
     * EASConfig shares this field list, so both classes read the same columns from the one enabled
     * row.
     */
    static final String CONFIG_FIELDS = "imagesystermip,imageport,imageurl,clientid,clientsecret";

    private final String url;
    private final String ip;
    private final String port;

    /**
     * The constructor is package-private, so instances come from getConfig, which loads a fresh
     * row on each call.
     */
    ImageConfig(DynamicObject row) {
        String imageUrl = row.getString("imageurl");
        // The URL is trimmed to remove surrounding spaces. A null value stays null.
        this.url = imageUrl == null ? null : imageUrl.trim();
        this.ip = row.getString("imagesystermip");
        this.port = row.getString("imageport");
    }

    public static ImageConfig getConfig() {
        return new ImageConfig(loadEnabledRow());
    }

    /** 启用的影像系统配置行；没有时抛出业务异常 */
    static DynamicObject loadEnabledRow() {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bas_imageconfig", CONFIG_FIELDS,
                new QFilter[] { new QFilter("enable", "=", "A") });
        // When no row is enabled, this throws a KDBizException with a localized message, so
        // callers never receive a null row.
        if (row == null) {
            throw new KDBizException(ResManager.loadKDString("没有启用的影像系统。", "SSCImageUtils_3", "bos-image-formplugin"));
        }
        return row;
    }

    public String getUrl() {
        return url;
    }

    public String getIP() {
        return ip;
    }

    public String getPort() {
        return port;
    }
}
