// 平台消息发布者接口的替身
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
