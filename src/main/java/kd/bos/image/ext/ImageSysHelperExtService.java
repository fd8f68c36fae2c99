/*
 * Supplies default image operations that forward to the instance from NoticeImageSysFactory, so an
 * implementation overrides only what it changes.
 */
package kd.bos.image.ext;

import java.util.List;

import kd.bos.image.pojo.ImageDetail;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public interface ImageSysHelperExtService {

    Log log = LogFactory.getLog(ImageSysHelperExtService.class);

    /**
     * Any exception is logged by message only and becomes a null result, so callers must handle
     * null as well as a list.
     */
    default List<ImageDetail> getImageDetails(Long billId, String imageNo) {
        try {
            return NoticeImageSysFactory.getInstance().getImageDetails(billId, imageNo);
        } catch (Exception e) {
            log.error(e.getMessage());
            return null;
        }
    }

    /**
     * Unlike getImageDetails, exceptions from viewPhoto reach the caller.
     */
    default String viewImage(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {
        return NoticeImageSysFactory.getInstance().viewPhoto(viewPhotoInfo);
    }
}
