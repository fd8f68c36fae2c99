/*
 * 把平台的通知信息转成国信合成影像中心的请求参数（ParamsSiit）：启动流程、退回重扫、影像调阅地址、删除单据。
 */
package kd.bos.imageplatform.helper;

import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.pojo.ParamsSiit;

/**
 * Each builder fixes the service name and the parameter order. ParamsSiit keeps insertion order,
 * so the order of the put calls is the order of the elements in the request XML.
 */
public class SiitParamsHelper {

	/** 启动单据扫描流程 */
	public ParamsSiit buildStartWorkFlowParams(NoticeImageSysStartWorkFlow startWorkFlow) {
		// A getter that returns null yields an empty element, because ParamsSiit.put turns null
		// into an empty string.
		return new ParamsSiit("startFlow")
				.put("barcode", startWorkFlow.getBarCode())
				.put("billid", startWorkFlow.getBillId())
				.put("billno", startWorkFlow.getBillNumber())
				.put("billtype", startWorkFlow.getBilltype())
				.put("orgid", startWorkFlow.getOrgId())
				.put("userid", startWorkFlow.getUserId())
				.put("username", startWorkFlow.getUsername())
				.put("needimagescan", startWorkFlow.getNeedImageScan());
	}

	/** 退回重扫 */
	public ParamsSiit buildRescanParams(NoticeImageSys2RescanInfo rescanInfo) {
		// rescanPerson is a long, so operator is always its decimal text, which is 0 when the
		// person was never set.
		return new ParamsSiit("reScan")
				.put("barcode", rescanInfo.getBarCode())
				.put("billid", rescanInfo.getBillId())
				.put("operator", rescanInfo.getRescanPerson())
				.put("reason", rescanInfo.getRescanMessage());
	}

	/** 获得影像调阅地址 */
	public ParamsSiit buildCreateImagePathParams(NoticeImageSysViewInfo viewInfo) {
		// isapp is sent as "1" or "0" rather than true or false.
		return new ParamsSiit("createImagePath")
				.put("barcode", viewInfo.getBarCode())
				.put("userid", viewInfo.getViewPersonId())
				.put("username", viewInfo.getViewPersonName())
				.put("isapp", viewInfo.getisApp() ? "1" : "0");
	}

	/** 删除（驳回）单据影像 */
	public ParamsSiit buildRejectBillParams(NoticeImageSysDestroyInfo destroyInfo) {
		// barcode comes from imageNo here, because NoticeImageSysDestroyInfo has no barCode field.
		// Only the image code, operator, account and message are sent.
		return new ParamsSiit("rejectBill")
				.put("barcode", destroyInfo.getImageNo())
				.put("operator", destroyInfo.getOpreatePerson())
				.put("useraccount", destroyInfo.getUseraccount())
				.put("reason", destroyInfo.getMessage());
	}
}
