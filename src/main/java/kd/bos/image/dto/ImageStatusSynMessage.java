/*
 * 影像状态同步消息：发往 fi 区域状态队列（kd.bos.imageplatform.service.status_update），
 * 告知报账等应用一张单据的影像编码与影像状态。
 */
package kd.bos.image.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Implements Serializable so the message can travel through Java serialization; every field is
 * plain text, including the bill id and the image state, so receivers compare them as strings.
 */
public class ImageStatusSynMessage implements Serializable {

	/**
	 * A fixed serialVersionUID keeps already serialized messages readable after recompiling, as
	 * long as the field set stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String billId;
	private String billType;
	private String billNumber;
	private String imageNumber;
	private String imageState;

	/**
	 * 由影像映射（task_billimagemap）的一行构建消息，取其单据 id、单据类型、单据编号、影像编码与影像状态。
	 */
	public static ImageStatusSynMessage transformFromDynamic(DynamicObject billImageMap) {
		// Reads the five properties billid, billtype, billnumber, imagenumber and imagestate as
		// text through getString; the message keeps only those strings, so later changes to the
		// row do not reach it.
		ImageStatusSynMessage message = new ImageStatusSynMessage();
		message.setBillId(billImageMap.getString("billid"));
		message.setBillType(billImageMap.getString("billtype"));
		message.setBillNumber(billImageMap.getString("billnumber"));
		message.setImageNumber(billImageMap.getString("imagenumber"));
		message.setImageState(billImageMap.getString("imagestate"));
		return message;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public String getImageNumber() {
		return imageNumber;
	}

	public void setImageNumber(String imageNumber) {
		this.imageNumber = imageNumber;
	}

	public String getImageState() {
		return imageState;
	}

	public void setImageState(String imageState) {
		this.imageState = imageState;
	}
}
