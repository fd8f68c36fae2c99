/*
 * 消费 bos 区域的 kd.bos.imageplatform.service.asynDeleteImage 队列：单据批量删除时，
 * ImageServiceOpAction 把各单据的影像信息（ImageInfo 列表的 JSON）发到此队列。
 * 这里逐个影像像单张单据删除那样处理：在独立事务中通过影像服务删除，失败只回滚该影像并记日志，
 * 其余影像照常删除。消息处理完总是确认。
 */
package kd.bos.imageplatform.service;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.image.ImageServiceHelper;

/**
 * 单据批量删除后，异步删除影像
 */
public class DeleteImageinfoBatchAsyn implements MessageConsumer {
    private static final Log log = LogFactory.getLog(DeleteImageinfoBatchAsyn.class);

    @Override
    public void onMessage(Object param, String messageId, boolean resend, MessageAcker messageAcker) {
        log.info("异步删除影像，MQ消费消息：" + param);
        // The outer try covers JSON parsing and the loop. Because the finally block always
        // acknowledges, a malformed or failing message is still acked.
        try {
            // A null payload ends processing early, and the finally block still acknowledges it.
            if (param == null) {
                log.info("messageId = " + messageId + "的队列中的消息内容为空");
                return;
            }
            List<ImageInfo> imageInfoList = JSONObject.parseArray(param.toString(), ImageInfo.class);
            for (ImageInfo imageInfo : imageInfoList) {
                // requiresNew gives each image its own transaction. A failed deletion therefore
                // rolls back only that image, and the loop moves on to the next one.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        // The user name from the current request context is passed to the delete
                        // call as the operator.
                        ImageServiceHelper.deleteImage(imageInfo.getImageNo(), RequestContext.get().getUserName(), null);
                    } catch (Exception ex) {
                        log.error("异步删除影像" + imageInfo.getImageNo() + "失败：" + ex.getMessage(), ex);
                        // markRollback takes effect when the handle closes at the end of the
                        // try-with-resources. The exception is not rethrown, so the remaining
                        // images are still processed.
                        h.markRollback();
                    }
                }
            }
        } catch (Exception e) {
            log.error("异步删除影像消息消费异常", e);
        } finally {
            messageAcker.ack(messageId);
        }
    }
}
