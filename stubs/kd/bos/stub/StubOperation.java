// 平台执行单据操作的替身（供示例与测试使用，不是平台接口）：按平台的顺序调用操作业务规则插件——
// 设规则参数、onPreparePropertys；保存、提交时用传入的单据，其余操作按主键从库中读出单据（只带规则要的、实体有的字段）；
// 在新事务中保存或删除单据并调用 endOperationTransaction，插件抛错或 rollback 为真时回滚；提交后调用 afterExecuteOperationTransaction
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class StubOperation {
    /** 执行操作（save、submit、delete、discard 等），返回交给插件的数据包 */
    public static DynamicObject[] execute(String operationKey, AbstractOpBizRuleAction action, String parameter,
            boolean rollback, DynamicObject... bills) {
        OpBizRule rule = new OpBizRule();
        rule.setParameter(parameter);
        action.setBizRule(rule);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        action.onPreparePropertys(prepare);
        boolean save = "save".equals(operationKey) || "submit".equals(operationKey);
        String entity = bills[0].getDataEntityType().getName();
        List<Object> pks = new ArrayList<>();
        for (DynamicObject bill : bills) {
            pks.add(bill.getPkValue());
        }
        DynamicObject[] dataEntities = bills;
        if (!save) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            StringJoiner fields = new StringJoiner(",").add("id");
            for (String key : prepare.getFieldKeys()) {
                if (type.getProperty(key) != null) {
                    fields.add(key);
                }
            }
            dataEntities = BusinessDataServiceHelper.load(entity, fields.toString(),
                    new QFilter[]{new QFilter("id", "in", pks)});
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                if (save) {
                    SaveServiceHelper.save(dataEntities);
                } else if ("delete".equals(operationKey)) {
                    DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", pks)});
                }
                action.endOperationTransaction(new EndOperationTransactionArgs(dataEntities));
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
            if (rollback) {
                h.markRollback();
            }
        }
        if (!rollback) {
            action.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities));
        }
        return dataEntities;
    }
}
