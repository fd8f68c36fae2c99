/*
 * Consumes MQ messages announcing image numbers created by business systems and passes them on to
 * the enabled image system. A String payload is parsed as a batch. The batch's image system number
 * must match the currently enabled image system. Each image info is then pushed and its workflow
 * started, and EAS sync may follow. A Map payload is treated as a key-to-image-info map and pushed
 * in one batch through the factory. Every path acknowledges the message, so failures are logged or
 * recorded rather than redelivered.
 */
package kd.bos.imageplatform.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.image.pojo.BatchCreateImageMQInfo;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.common.ImageOperaionEnum;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.imageplatform.helper.NoticeImageSysHelper;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务系统生成影像编码后，异步通知影像接口
 */
public class CreateImageinfoBatchAsyn implements MessageConsumer {
    private static final Log log = LogFactory.getLog(CreateImageinfoBatchAsyn.class);

    /**
     * IERP-EAS系统发起流程
     */
    private static final String NEW_FLOW_IMAGE_UPDATE = "KDflow_ImageUpdate(IERP-EAS)";
    /**
     * IERP-EAS系统发起流程，服务流程 NEW_FLOW_IMAGE_UPDATE 不存在时使用
     */
    private static final String OLD_FLOW_IMAGE_UPDATE = "BILLIMAGEMAP_EAS_UPDATE";


    /**
     * Dispatches on the payload type: String means a serialized BatchCreateImageMQInfo, Map means
     * a key-to-image-info map, and any other type is only acknowledged.
     */
    @Override
    public void onMessage(Object param, String messageId, boolean resend, MessageAcker messageAcker) {
        log.info("MQ消费消息：" + param);
        // A null payload is acknowledged and returned before the try block, because the finally
        // ack below is not reached from here.
        if (param == null) {
            log.info("messageId = " + messageId + "的队列中的消息内容为空");
            messageAcker.ack(messageId);
            return;
        }
        try {
            if (param instanceof String) {
                BatchCreateImageMQInfo batchCreateImageMQInfo = JSONObject.parseObject((String) param, BatchCreateImageMQInfo.class);
                String imageSysNumber = batchCreateImageMQInfo.getImageSysNumber();
                //判断当前影像系统编码与mq消息中的编码是否一致，如果一致，创建影像匹配
                NoticeImageSysHelper implInstance = getEnableImageSysHelper(imageSysNumber);
                // Returning here still runs the finally block, so a message for a different or
                // unavailable image system is acknowledged and dropped, not requeued.
                if (implInstance == null) {
                    log.info("未获取到对应的实现类具体的影像实现");
                    return;
                }
                //执行通知、创建影像、启动流程
                List<ImageInfo> imageInfoList = batchCreateImageMQInfo.getImageInfoList();
                if (imageInfoList != null && !imageInfoList.isEmpty()) {
                    for (ImageInfo imageInfo : imageInfoList) {
                        // Each image has its own try, so one failed push or workflow start is
                        // recorded with the CREATE operation and the remaining images are still
                        // processed.
                        try {
                            implInstance.pushImageInfo(imageInfo);
                            implInstance.startWorkFlow(new NoticeImageSysStartWorkFlow(imageInfo));
                        } catch (Exception e) {
                            log.info("创建单据后的推送代办到影像系统失败：" + e);
                            //记录错误日志
                            SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.CREATE);
                        }
                    }
                }
                //同步Eas参数
                synEas(batchCreateImageMQInfo);
            } else if (param instanceof Map) {
                // The Map is serialized to JSON and parsed again so that each value can be
                // converted into an ImageInfo by getParamMap.
                String paramStr = JSONObject.toJSONString(param);
                // Failures in the batch push are only logged here, and the outer finally still
                // acknowledges the message.
                try {
                    //处理异步推送影像编码消息消费
                    Map<String, ImageInfo> billImageInfoMap = getParamMap(paramStr);
                    log.info("异步推送影像编码，消费影像条数：" + billImageInfoMap.size());
                    NoticeImageSysFactory.getInstance().pushImageInfoBatch(billImageInfoMap);
                    log.info("影像编码生成成功消费:" + this.getClass().getName() + "，mq传入参数: " + paramStr + ", " + messageId);
                } catch (Exception e) {
                    log.error("异步推送影像编码消息消费失败", e);
                }
            }
        } catch (Exception e) {
            log.info("消费消息异常", e);
        } finally {
            // Acknowledging in finally covers normal completion, early returns and caught
            // exceptions alike.
            messageAcker.ack(messageId);
        }
    }

    /**
     * 如果返回null，则不消费消息
     *
     * @param imageSysNumber
     * @return
     */
    private NoticeImageSysHelper getEnableImageSysHelper(String imageSysNumber) {
        // A message without an image system number cannot be matched, so the caller skips it.
        if (StringUtils.isEmpty(imageSysNumber)) {
            log.info("MQ消息中没有影像系统编码");
            return null;
        }
        ImageSysInfo imageSysInfo = null;
        // Any exception while looking up the enabled image system is treated as there being no
        // usable system.
        try {
            imageSysInfo = SSCImageUtils.getEnableImageSysInfo();
        } catch (Exception e) {
            log.info("无可用的影像系统");
            return null;
        }
        // Only a message whose number equals the enabled system's number gets an implementation.
        // For example, a message built for system "A" is ignored after a switch to "B".
        if (!imageSysNumber.equals(imageSysInfo.getNumber())) {
            log.info("发送MQ消息时的影像系统编码：" + imageSysNumber + "与当前编码" + imageSysInfo.getNumber() + "不一致，不消费消息");
            return null;
        }
        return NoticeImageSysFactory.getImplInstance(imageSysInfo);
    }

    /**
     * Runs only when the batch's synEasParam flag is set. The ISC flow calls below run for every
     * image whenever the flag is true, even when the external system is not "EAS".
     */
    private void synEas(BatchCreateImageMQInfo batchCreateImageMQInfo) {
        boolean syncEasParam = batchCreateImageMQInfo.isSynEasParam();
        log.info("同步Eas参数为：" + syncEasParam);
        if (syncEasParam) {
            // Per-image messages are published only for batches whose external system number is
            // exactly "EAS" and whose synEas4Kd map is non-empty.
            if ("EAS".equals(batchCreateImageMQInfo.getExternSysNumber())) {
                Map<String, String> synEas4KdMap = batchCreateImageMQInfo.getSynEas4Kd();
                if (synEas4KdMap != null && !synEas4KdMap.isEmpty()) {
                    MessagePublisher pub = null;
                    try {
                        // The "massage" and "imagenumber" keys written below are the ones
                        // ImageSynchronizationQueue reads from its messages.
                        pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.imageplatform.service.image");
                        for (Map.Entry<String, String> entry : synEas4KdMap.entrySet()) {
                            Map<String, Object> imageMap = new HashMap<>();
                            // The map key is sent as the image number and the map value as the
                            // message body.
                            imageMap.put("massage", entry.getValue());
                            imageMap.put("imagenumber", entry.getKey());
                            // Each publish has its own try, so one failed publish is logged
                            // without skipping the remaining entries.
                            try {
                                pub.publish(imageMap);
                            } catch (Exception e) {
                                log.error("调用MQ失败", e);
                            }
                        }
                    } finally {
                        // The publisher is closed in finally even if creating or using it throws,
                        // and the null check covers a failed creation.
                        if (pub != null) {
                            pub.close();
                        }
                    }
                }
            }

            List<ImageInfo> imageInfoList = batchCreateImageMQInfo.getImageInfoList();
            // The flow number is resolved once per batch, so one existence query serves every
            // image in the loop.
            String serviceFlowNumber = getServiceFlowNumber();
            for (ImageInfo imageInfo : imageInfoList) {
                JSONObject params = new JSONObject();
                // Each image becomes one flow start with bill id, image state and image number as
                // parameters.
                params.put("fbillid", imageInfo.getBillId());
                params.put("fimagestate", imageInfo.getImageState());
                params.put("fimagenumber", imageInfo.getImageNo());
                invokeIscService(serviceFlowNumber, params);
            }
        }
    }

    /**
     * 回写同步EAS服务流程
     *
     * @param serviceFlowNumber
     * @param param
     */
    private void invokeIscService(String serviceFlowNumber, JSONObject param) {
        // Starts the given ISC service flow with a single-element parameter list. The result is
        // only logged and never checked.
        Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
                new Object[]{serviceFlowNumber, Collections.singletonList(param)});
        log.info("影像编码同步Eas服务流程，调用参数：" + param + "，调用结果：" + result);
    }

    /**
     * 获取EAS服务流程编码，新流程不存在时使用旧流程编码
     *
     * @return
     */
    private String getServiceFlowNumber() {
        // Prefers the new flow number and falls back to the old one when no isc_service_flow
        // record with the new number exists.
        String serviceFlowNumber = NEW_FLOW_IMAGE_UPDATE;
        QFilter filter = new QFilter("number", "=", serviceFlowNumber);
        boolean existNew = QueryServiceHelper.exists("isc_service_flow", new QFilter[]{filter});
        if (!existNew) {
            serviceFlowNumber = OLD_FLOW_IMAGE_UPDATE;
        }
        return serviceFlowNumber;
    }

    /**
     * 将消息参数转换为影像信息map
     *
     * @param paramStr
     * @return
     */
    private Map<String, ImageInfo> getParamMap(String paramStr) {
        // Each top-level JSON key maps to its value converted into an ImageInfo, for example
        // {"k1":{...}} becomes k1 -> ImageInfo.
        JSONObject jsonObject = JSONObject.parseObject(paramStr);
        Map<String, ImageInfo> imageInfoMap = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // The value is written back to JSON and parsed again so that nested JSON objects bind
            // to ImageInfo fields.
            ImageInfo imageInfo = JSONObject.parseObject(JSONObject.toJSONString(value), ImageInfo.class);
            imageInfoMap.put(key, imageInfo);
        }
        return imageInfoMap;
    }
}
