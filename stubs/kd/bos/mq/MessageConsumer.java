// 平台消息消费者接口的替身：消费者在产品的 MQ 注册资源（bos-image-mq.properties）里登记
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
