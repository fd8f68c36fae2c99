// 平台影像服务助手的替身：调用产品注册的 ImageService 实现（createImageInfo 对应实现的 CreateImageInfo，其余同名）
package kd.bos.servicehelper.image;

import java.util.List;
import java.util.Map;

import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.NoticeImageInfo;
import kd.bos.image.pojo.ViewImageVo;

public class ImageServiceHelper {
    public static String createImageInfo(ImageInfo imageInfo) {
        return (String) ImageServiceInvoker.invoke("CreateImageInfo", imageInfo);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ImageInfo> createImageInfoBatch(List<ImageInfo> imageInfoList) {
        return (Map<String, ImageInfo>) ImageServiceInvoker.invoke("createImageInfoBatch", imageInfoList);
    }

    public static String deleteImage(String imageNo, String userName, String tag) {
        return (String) ImageServiceInvoker.invoke("deleteImage", imageNo, userName, tag);
    }

    public static boolean discardImage(NoticeImageInfo noticeImageInfo) {
        return (Boolean) ImageServiceInvoker.invoke("discardImage", noticeImageInfo);
    }

    public static ImageInfo getImageInfoInside(ImageInfo imageInfo) {
        return (ImageInfo) ImageServiceInvoker.invoke("getImageInfoInside", imageInfo);
    }

    public static ViewImageVo viewPhoto(ViewImageVo viewImageVo) {
        return (ViewImageVo) ImageServiceInvoker.invoke("viewPhoto", viewImageVo);
    }
}
