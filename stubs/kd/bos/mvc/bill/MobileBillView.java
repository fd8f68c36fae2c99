// 平台移动端单据视图的替身
package kd.bos.mvc.bill;

public class MobileBillView extends BillView {

    public MobileBillView(String entityId, BillModel model) {
        super(entityId, model);
    }
}
