// 平台影像服务助手（新版）的替身：调用产品注册的 ImageService 实现
// （createHetecrogeneImageInfo 对应 createHeterogeneImageInfo，batchDiscardImage 对应 discardImageBatch，其余同名）
package kd.bos.servicehelper.image;

import java.util.List;
import java.util.Map;

import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.ViewImageVo;

public class ImageServiceNewHelper {
    public static void batchDiscardImage(List<String> billIdList) {
        ImageServiceInvoker.invoke("discardImageBatch", billIdList);
    }

    public static ImageInfo createHetecrogeneImageInfo(ImageInfo imageInfo) {
        return (ImageInfo) ImageServiceInvoker.invoke("createHeterogeneImageInfo", imageInfo);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ImageInfo> getImageInfoInsideBatch(List<String> idsOrNumbers, String field) {
        return (Map<String, ImageInfo>) ImageServiceInvoker.invoke("getImageInfoInsideBatch", idsOrNumbers, field);
    }

    public static ViewImageVo viewPhoto(ViewImageVo viewImageVo) {
        return (ViewImageVo) ImageServiceInvoker.invoke("viewPhoto", viewImageVo);
    }
}
