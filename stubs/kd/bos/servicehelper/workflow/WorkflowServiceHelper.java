// 平台工作流服务的替身：completeTask 记下所给的任务、用户与决策（意见无人读取，不记；示例与测试用 getCompletedTasks 读取）
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorkflowServiceHelper {
    private static final List<CompletedTask> COMPLETED = Collections.synchronizedList(new ArrayList<>());

    /** 一次完成任务的调用 */
    public static final class CompletedTask {
        public final Long taskId;
        public final Long userId;
        public final String decision;

        CompletedTask(Long taskId, Long userId, String decision) {
            this.taskId = taskId;
            this.userId = userId;
            this.decision = decision;
        }
    }

    public static void completeTask(Long taskId, Long userId, String decision, String opinion) {
        COMPLETED.add(new CompletedTask(taskId, userId, decision));
    }

    public static List<CompletedTask> getCompletedTasks() {
        return new ArrayList<>(COMPLETED);
    }
}
