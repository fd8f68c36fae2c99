/*
 * Blocks deletion of image strategies whose level is 100. For each entity being deleted, the id is
 * read, the strategy's level is queried and a localized error is attached on a match, so the other
 * entities in the batch are still checked.
 */
package kd.bos.image.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 影像策略删除校验器
 */
public class ImageStrategyDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            // The id is turned into text and parsed back to a Long, so an id whose text is not a
            // whole number throws here.
            String id = extendedDataEntity.getObjectByName("id") + "";
            Long lid = Long.valueOf(id);
            if (this.checkBeforeDelete(lid)) {
                errorMsg.append(ResManager.loadKDString("优先级为100的默认策略不能删除。", "ImageStrategyDeleteValidator_0", "bos-image-formplugin"));
                errorMsg.append("\r\n");
            }
            if (errorMsg.length() > 0) {
                this.addErrorMessage(extendedDataEntity, errorMsg.toString());
            }
        }
    }

    /**
     * 检查影像策略删除条件
     *
     * @param id 影像策略id
     * @return 检查结果，true为不可删除，false为可删除
     */
    private boolean checkBeforeDelete(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        QFilter[] filters = {filter};
        DynamicObject obj = QueryServiceHelper.queryOne("bos_imagestrategy", "id,level", filters);
        Integer level = (Integer) obj.get("level");
        // The level's text is compared with "100", so only an exact level of 100 blocks deletion.
        if ("100".equals(level.toString())) {
            return true;
        }
        return false;
    }
}
