// J03：保存影像系统配置时校验影像实现插件类
package kd.bos.image;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.image.opplugin.ImageConfigSaveValidator;
import kd.bos.image.pojo.ImageDetail;
import kd.bos.imageplatform.helper.NoticeImageSysHelper;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class J03ImageConfigSaveValidatorTest {

    /** 一个客户自己的影像实现插件 */
    public static class CustomerHelper extends NoticeImageSysHelper {
        public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo info) { throw new UnsupportedOperationException(); }
        public String rescan(NoticeImageSys2RescanInfo info) { throw new UnsupportedOperationException(); }
        public String cancelRescan(NoticeImageSysCancelRescanInfo info) { throw new UnsupportedOperationException(); }
        public String viewPhoto(NoticeImageSysViewInfo info) { throw new UnsupportedOperationException(); }
        public String destroyImage(NoticeImageSysDestroyInfo info) { throw new UnsupportedOperationException(); }
        public String startWorkFlow(NoticeImageSysStartWorkFlow info) { throw new UnsupportedOperationException(); }
        public List<ImageDetail> getImageDetails(Long pkValue, String imageNo) { throw new UnsupportedOperationException(); }
    }

    @Test
    void onlyANoticeImageSysHelperMaySave() {
        ExtendedDataEntity missing = config("kd.bos.image.NoSuchHelper");
        ExtendedDataEntity notHelper = config("java.lang.StringBuilder");
        ExtendedDataEntity valid = config(CustomerHelper.class.getName());
        ImageConfigSaveValidator validator = new ImageConfigSaveValidator();
        validator.setDataEntities(new ExtendedDataEntity[]{missing, notHelper, valid});

        validator.validate();

        assertEquals(List.of("实例化插件失败：kd.bos.image.NoSuchHelper"), validator.getErrorMessages(missing));
        assertEquals(List.of("“影像实现插件”不是“NoticeImageSysHelper”的实现类。"), validator.getErrorMessages(notHelper));
        assertEquals(List.of(), validator.getErrorMessages(valid));
    }

    private static ExtendedDataEntity config(String plugin) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bas_imageconfig");
        config.set("imageplugin", plugin);
        return new ExtendedDataEntity(config);
    }
}
