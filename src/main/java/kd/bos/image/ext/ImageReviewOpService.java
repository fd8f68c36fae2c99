/*
 * 查看影像操作的扩展接口：在单据或列表界面上查看影像，结果写入操作结果。
 */
package kd.bos.image.ext;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public interface ImageReviewOpService {

    /**
     * Returns nothing, so any success or error the caller needs must be written into the passed
     * OperationResult.
     */
    void doImageReview(IFormView view, OperationResult operationResult);
}
