/*
 * Consumes messages from the image queue and calls EAS's imageReady web service for each one. It
 * logs into EAS once per message and then tries the call up to RPTIMES times, five seconds apart.
 * Success deletes any stored failure row for the same payload. The last failed attempt, or a failed
 * login, saves a row in task_mq_faile keyed by the serialized payload. The message is acknowledged
 * whether or not EAS was reached.
 */
package kd.bos.imageplatform.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.imageplatform.axis.EASLoginProxyServiceStub;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImageSynchronizationQueue implements MessageConsumer {

    private static final Log log = LogFactory.getLog(ImageSynchronizationQueue.class);
    /**
     * Number of call attempts per message, and the last attempt's failure is the one that gets
     * recorded.
     */
    private static final int RPTIMES = 5;
    private static final String MQPARAM_TAG = "mqparam_tag";
    private static final String TASK_MQ_FAILE = "task_mq_faile";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {

        log.error("影像同步eas，mq传入参数: " + message);

        // Payloads that are null or whose text is empty are acknowledged without contacting EAS.
        if (message == null || StringUtils.isEmpty(message.toString())) {
            log.error("message 为null,不用识别");
            messageAcker.ack(messageId);
            return;
        }


        EasWebServiceClient client = EasWebServiceClient.getInstance();

        EASLoginProxyServiceStub.WSContext svcCtx = null;

        try {
            // A null context or an empty session id is thrown as KDException. The outer catch logs
            // it and saves a failure row before the final ack.
            svcCtx = client.callMethodForEASLogin();
            if (svcCtx == null) {
                throw new KDException(ResManager.loadKDString("登录EAS系统失败。", "ImageSynchronizationQueue_0", "bos-image-formplugin", new Object[0]));
            }
            String sessionId = svcCtx.getSessionId();
            if (sessionId == null || sessionId.isEmpty()) {
                throw new KDException(ResManager.loadKDString("登录EAS系统失败。", "ImageSynchronizationQueue_0", "bos-image-formplugin", new Object[0]));
            }

            // The payload is cast to a Map. Any other type throws ClassCastException, which the
            // outer catch also records before acknowledging.
            Map<String, Object> mqImageMap = (Map<String, Object>) message;
            String massage = (String) mqImageMap.get("massage");
            String imagenumber = (String) mqImageMap.get("imagenumber");
            log.info("massage:"+massage+",imagenumber:"+imagenumber);
            EASConfig eas = EASConfig.getConfig();
            // Trace with RPTIMES 5: attempts run for i = 0 to 4. Failures at i = 0 to 3 each sleep
            // 5000 ms, 20 s in total. A failure at i = 4 saves the error row instead of sleeping.
            for(int i = 0; i < RPTIMES; i++){
                try {
                    log.error("loginEAS -result : " + eas.getIP() + ":" + eas.getPort());
                    Object[] params = new Object[]{massage};
                    String methodName = "imageReady";
                    // The endpoint is rebuilt from the EAS config IP and port on each attempt.
                    String namespaceURI = "http://" + eas.getIP() + ":" + eas.getPort() + "/ormrpc/services/WSSSCImageBaseServiceFacade?wsdl";
                    String result = (String) client.callMethodForEasService(params, namespaceURI, methodName, sessionId);
                    log.error("postEAS -result : " + result);
                    // On success the method acknowledges and returns here, so the ack after the
                    // loop is not reached.
                    messageAcker.ack(messageId);
                    // Removes a failure row left by an earlier failed delivery of the same
                    // payload; a failure here does not send the message to EAS again.
                    try {
                        this.deleteErrorMQ(message);
                    } catch (Exception e1) {
                        log.error("删除MQ失败记录异常：" + e1.getMessage(), e1);
                    }
                    return;
                } catch (Exception e) {
                    log.error("同步EAS通知失败 : " + e.getMessage()+"报错堆栈:",e);
                    if(i<RPTIMES-1){
                        try {
                            // An interrupt during the wait is logged and the interrupt flag restored,
                            // so the remaining attempts no longer wait.
                            Thread.sleep(5000);
                        } catch (InterruptedException e2) {
                            log.error("线程请求异常", e2);
                            Thread.currentThread().interrupt();
                        }
                    }else{
                        this.saveErrorMQ(message, e,imagenumber);
                    }
                }
            }
        } catch (Exception e) {
            log.error("登录EAS系统失败:" + e, e);
            this.saveErrorMQ(message, e, null);
        }
        // Reached after all attempts fail or after a login or cast failure, each of which has
        // saved a failure row, so the message is not redelivered by the broker.
        messageAcker.ack(messageId);
        log.error("已请求5次，请求完毕");
    }

    /**
     * 删除MQ错误表数据
     */
    public void deleteErrorMQ(Object param) {
        // Matches rows by the whole serialized payload, so only a row for an identical message is
        // deleted.
        QFilter mqParamFilter = new QFilter(MQPARAM_TAG, "=", SerializationUtils.toJsonString(param));
        DeleteServiceHelper.delete(TASK_MQ_FAILE, new QFilter[] { mqParamFilter });
    }

    public void saveErrorMQ(Object param, Exception e,String imagenumber) {
        QFilter mqParamFilter = new QFilter(MQPARAM_TAG, "=", SerializationUtils.toJsonString(param));
        // The existence check keeps one row per serialized payload, so repeated failures do not
        // add duplicates and the first row's time and message are kept.
        if (!QueryServiceHelper.exists(TASK_MQ_FAILE, new QFilter[] { mqParamFilter })) {
            DynamicObject mqErrDyObj = BusinessDataServiceHelper.newDynamicObject(TASK_MQ_FAILE);
            mqErrDyObj.set("mqregion", "bos");
            mqErrDyObj.set("mqqueue", "kd.bos.imageplatform.service.image");
            mqErrDyObj.set("mqexceptionmsg", getExcetionMsg(e,imagenumber));
            mqErrDyObj.set("mqexceptionstack_tag",
                    getStackTrace(e));
            mqErrDyObj.set("mqexceptionhptime", new Date());
            mqErrDyObj.set(MQPARAM_TAG, SerializationUtils.toJsonString(param));
            SaveServiceHelper.save(new DynamicObject[] { mqErrDyObj });
        }
    }

    /**
     * Returns "Exception:" followed by the message and one tab-indented line per stack frame. A
     * null throwable yields just "Exception:".
     */
    public String getStackTrace(Throwable throwable) {
        StringBuilder stringBuilder = new StringBuilder("Exception:");
        if (throwable != null) {
            stringBuilder.append(throwable.getMessage()).append('\n');
            StackTraceElement[] elements = throwable.getStackTrace();
            for (StackTraceElement element : elements) {
                stringBuilder.append('\t').append(element).append('\n');
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Fills the localized template with the exception message and the image number. The throwable
     * must not be null, since getMessage is called on it directly.
     */
    public String getExcetionMsg(Throwable throwable,String imagenumber) {
        String exceptionMsg = throwable.getMessage();
        return String.format(ResManager.loadKDString("%1$s影像编码：%2$s", "ImageSynchronizationQueue_1", "bos-image-formplugin", new Object[0]),exceptionMsg,imagenumber);
    }


}
