// 平台消息中心服务的替身：sendMessage 记下所给的消息并返回递增的消息 id（示例与测试用 getSentMessages 读取）
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicLong IDS = new AtomicLong();

    public static Long sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo);
        return IDS.incrementAndGet();
    }

    public static List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }
}
