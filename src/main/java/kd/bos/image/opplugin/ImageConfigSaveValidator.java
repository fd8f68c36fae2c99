/*
 * Checks, for every entity being saved, that its "imageplugin" field names a class that can be
 * loaded, built with a no-argument constructor and is a NoticeImageSysHelper. Any failure adds an
 * error to that entity and the loop moves on to the next one.
 */
package kd.bos.image.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.imageplatform.helper.NoticeImageSysHelper;

public class ImageConfigSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String imagePlugin = dynamicObject.getString("imageplugin");

            try {
                Class<?> pluginClass = Class.forName(imagePlugin);
                // A real instance is built only for the type test, so the plugin's constructor
                // runs during validation.
                Object instance = pluginClass.newInstance();

                if (!(instance instanceof NoticeImageSysHelper)) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("“影像实现插件”不是“NoticeImageSysHelper”的实现类。", "ImageConfigSaveValidator_0", "bos-image-formplugin"));
                }
            } catch (Exception | LinkageError e) {
                // The exception message is placed into the localized text, so a missing class
                // shows its name in the error.
                this.addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("实例化插件失败：%s", "ImageConfigSaveValidator_1", "bos-image-formplugin"),
                                e.getMessage()));
            }
        }
    }
}
