/*
 * Implements ImageSysHelperExtService with a getImageDetails that ignores its arguments and always
 * returns one fixed detail marked as coming from the image system rather than the attachment zone,
 * with an OCR result set.
 */
package kd.bos.image.ext.test;

import com.tongtech.backport.java.util.Collections;

import java.util.List;

import kd.bos.image.ext.ImageSysHelperExtService;
import kd.bos.image.pojo.ImageDetail;

/**
 * 自定义影像操作实现类
 */
public class ExtImageSysHelperService implements ImageSysHelperExtService {

    @Override
    public List<ImageDetail> getImageDetails(Long billId, String imageNo) {
        ImageDetail imageDetail = new ImageDetail();
        imageDetail.setSource("ZDY");
        imageDetail.setFromImageSys(true);

        imageDetail.setDownloadUrl("http://xxxxxxx");
        imageDetail.setFileName("zf.jpg");
        imageDetail.setFileId("fileId");
        imageDetail.setFromAttachZone(false);
        imageDetail.setHasOcrResult(true);
        imageDetail.setOrcResult("no Result");
        return Collections.singletonList(imageDetail);
    }
}
