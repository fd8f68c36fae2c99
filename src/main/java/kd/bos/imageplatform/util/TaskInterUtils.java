/*
 * 影像状态通知：按影像编码读出影像映射，每行一条 ImageStatusSynMessage 发往 fi 区域的状态队列
 * （kd.bos.imageplatform.service.status_update），供报账等应用同步影像状态。通知失败只记日志。
 */
package kd.bos.imageplatform.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.image.dto.ImageStatusSynMessage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskInterUtils {

	private static final Log log = LogFactory.getLog(TaskInterUtils.class);

	private static final String REGION = "fi";
	private static final String STATUS_QUEUE = "kd.bos.imageplatform.service.status_update";

	private TaskInterUtils() {
	}

	/**
	 * 通知一个影像编码的当前状态。
	 */
	public static void sendAllImageInfo2Mq(String imageNo) {
		// Wraps the single code in a one-element set, so it takes the same path as a batch.
		batchSendAllImageInfo2Mq(Collections.singleton(imageNo));
	}

	/**
	 * 通知一组影像编码的当前状态，每个映射行一条消息。
	 */
	public static void batchSendAllImageInfo2Mq(Set<String> imageNoSet) {
		// Returns before any publisher is created, so a null or empty set opens nothing and sends
		// nothing.
		if (imageNoSet == null || imageNoSet.isEmpty()) {
			return;
		}
		// Created outside the try, so a failure here reaches the caller instead of being logged.
		MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, STATUS_QUEUE);
		try {
			// A code with several mapping rows yields several messages, and a code with no row
			// yields none.
			DynamicObjectCollection billImages = QueryServiceHelper.query("task_billimagemap",
					"billid,billtype,billnumber,imagenumber,imagestate",
					new QFilter[] { new QFilter("imagenumber", "in", imageNoSet) });
			for (DynamicObject billImage : billImages) {
				publisher.publish(ImageStatusSynMessage.transformFromDynamic(billImage));
			}
		} catch (Exception e) {
			// A failure part way through stops the loop, and messages already published stay sent.
			log.error("通知影像状态变更失败：" + e.getMessage(), e);
		} finally {
			publisher.close();
		}
	}
}
