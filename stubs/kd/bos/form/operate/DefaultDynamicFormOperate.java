// 平台表单操作的替身：平台设置视图后调用 execute；默认操作给出成功的结果
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;

public class DefaultDynamicFormOperate {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** 平台执行操作的入口 */
    public OperationResult execute() {
        return invokeOperation();
    }

    protected OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /** 列表上的焦点行；不是列表时为 null */
    public ListSelectedRow getListFocusRow() {
        return view instanceof ListView ? ((ListView) view).getFocusRow() : null;
    }
}
