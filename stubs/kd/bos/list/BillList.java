// 平台单据列表控件的替身：记录排序
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {

    private String orderBy;

    public BillList(String key) {
        super(key);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
