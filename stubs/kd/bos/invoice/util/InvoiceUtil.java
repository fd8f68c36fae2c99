// 发票识别工具的替身：影像识别队列（task_imagequeue）里按单据与影像编码查记录、改识别状态（recstatus）
package kd.bos.invoice.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvoiceUtil {
    private static final String IMAGE_QUEUE = "task_imagequeue";

    public static boolean isExistImagequeue(String billId, String imageNumber) {
        return QueryServiceHelper.exists(IMAGE_QUEUE, filters(billId, imageNumber));
    }

    public static void changeRecStatus(String billId, String imageNumber, String status) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(IMAGE_QUEUE, "id,billid,imagenumber,recstatus",
                filters(billId, imageNumber));
        for (DynamicObject row : rows) {
            row.set("recstatus", status);
        }
        if (rows.length > 0) {
            SaveServiceHelper.update(rows);
        }
    }

    private static QFilter[] filters(String billId, String imageNumber) {
        return new QFilter[]{new QFilter("billid", "=", billId), new QFilter("imagenumber", "=", imageNumber)};
    }
}
