// 平台消息队列的替身：publish 在发布线程中把消息交给产品 MQ 注册资源（类路径上所有 bos-image-mq.properties，
// 每行“区域/队列=消费者类”）登记的消费者；确认（ack）按队列记录；没有消费者的队列（如 fi 的状态队列）把消息留在列表里，
// 示例与测试用 takeKeptMessages 读取
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQFactory {
    /** 产品的 MQ 消费者注册资源 */
    public static final String REGISTRATION = "bos-image-mq.properties";

    private static final Log log = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> kept = new ConcurrentHashMap<>();
    private final Map<String, List<String>> acked = new ConcurrentHashMap<>();
    private volatile Map<String, String> registration;

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        String key = region + "/" + queue;
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                deliver(key, message);
            }

            @Override
            public void close() {
            }
        };
    }

    private void deliver(String key, Object message) {
        String consumerClass = registration().get(key);
        if (consumerClass == null) {
            kept.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>())).add(message);
            return;
        }
        MessageConsumer consumer = consumers.computeIfAbsent(key, k -> newConsumer(consumerClass));
        String messageId = UUID.randomUUID().toString();
        try {
            // The consumer runs in the publisher's own thread, and resend is always false because
            // a message that fails here is only logged and never delivered again, unlike a
            // broker-backed queue that delivers asynchronously and can redeliver unacknowledged
            // messages.
            consumer.onMessage(message, messageId, false,
                    id -> acked.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>())).add(id));
        } catch (RuntimeException e) {
            // 消费者抛出的异常不回到发布者，消息不被确认
            log.error("MQ 消费者 " + consumerClass + " 处理消息 " + messageId + " 失败", e);
        }
    }

    private static MessageConsumer newConsumer(String className) {
        try {
            return (MessageConsumer) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("MQ 消费者 " + className + " 无法创建：" + e);
        }
    }

    private Map<String, String> registration() {
        Map<String, String> r = registration;
        if (r == null) {
            r = new ConcurrentHashMap<>();
            try {
                Enumeration<URL> urls = MQFactory.class.getClassLoader().getResources(REGISTRATION);
                while (urls.hasMoreElements()) {
                    Properties p = new Properties();
                    try (InputStream in = urls.nextElement().openStream()) {
                        p.load(in);
                    }
                    for (String name : p.stringPropertyNames()) {
                        r.put(name.trim(), p.getProperty(name).trim());
                    }
                }
            } catch (IOException e) {
                throw new KDException("读取 MQ 注册资源失败：" + e);
            }
            registration = r;
        }
        return r;
    }

    /** 取走没有消费者的队列里留下的消息（按发布顺序） */
    public List<Object> takeKeptMessages(String region, String queue) {
        List<Object> list = kept.remove(region + "/" + queue);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** 该队列已被消费者确认的消息 id（按确认顺序） */
    public List<String> getAckedMessageIds(String region, String queue) {
        List<String> list = acked.get(region + "/" + queue);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
