/*
 * Implements ImageSysHelperExtService by delegating getImageDetails to the interface default, so
 * it keeps the factory lookup and returns null on error.
 */
package kd.bos.image.ext.impl;

import java.util.List;

import kd.bos.image.ext.ImageSysHelperExtService;
import kd.bos.image.pojo.ImageDetail;

public class ImageSysHelperServiceImpl implements ImageSysHelperExtService {
    @Override
    public List<ImageDetail> getImageDetails(Long billId, String imageNo) {
        return ImageSysHelperExtService.super.getImageDetails(billId, imageNo);
    }
}
