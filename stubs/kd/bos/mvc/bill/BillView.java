// 平台单据视图的替身
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(String entityId, BillModel model) {
        super(entityId, model);
    }
}
