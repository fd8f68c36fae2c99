// 平台单据数据模型的替身：字段值与单据主键
package kd.bos.mvc.bill;

import kd.bos.mvc.FormDataModel;

public class BillModel extends FormDataModel {

    private Object pkValue;

    public Object getPKValue() {
        return pkValue;
    }

    public void setPKValue(Object pkValue) {
        this.pkValue = pkValue;
    }
}
