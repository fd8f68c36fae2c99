// 平台操作业务规则执行插件基类的替身：平台设置规则后依次调用各事件，默认不做事
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOpBizRuleAction {

    private OpBizRule bizRule;

    public OpBizRule getBizRule() {
        return bizRule;
    }

    public void setBizRule(OpBizRule bizRule) {
        this.bizRule = bizRule;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
