// 平台消息确认接口的替身
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
