// 平台列表视图的替身：列表控件 billlistap、选中行与焦点行
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;

    public ListView(String entityTypeId) {
        super(entityTypeId, new FormDataModel());
        controls.put("billlistap", new BillList("billlistap"));
    }

    public String getEntityTypeId() {
        return getEntityId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** 用户按主键选中若干行，最后一行成为焦点行 */
    public void select(Object... primaryKeyValues) {
        selectedRows = new ListSelectedRowCollection();
        focusRow = null;
        for (Object pk : primaryKeyValues) {
            focusRow = new ListSelectedRow(pk);
            selectedRows.add(focusRow);
        }
    }

    public ListSelectedRow getFocusRow() {
        return focusRow;
    }

    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }
}
