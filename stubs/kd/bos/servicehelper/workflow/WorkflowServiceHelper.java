// 平台工作流服务的替身：completeTask 记下所给的任务、用户、决策与意见（示例与测试用 getCompletedTasks 读取）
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
        public final String opinion;

        CompletedTask(Long taskId, Long userId, String decision, String opinion) {
            this.taskId = taskId;
            this.userId = userId;
            this.decision = decision;
            this.opinion = opinion;
        }

        @Override
        public String toString() {
            return "task " + taskId + " by " + userId + ": " + decision + " (" + opinion + ")";
        }
    }

    public static void completeTask(Long taskId, Long userId, String decision, String opinion) {
        COMPLETED.add(new CompletedTask(taskId, userId, decision, opinion));
    }

    public static List<CompletedTask> getCompletedTasks() {
        return new ArrayList<>(COMPLETED);
    }
}
