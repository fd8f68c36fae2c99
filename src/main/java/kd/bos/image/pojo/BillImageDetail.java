/*
 * Describes one business bill's images: the bill id, image number, image state and a list of
 * per-file details. Setters and getters do no checks, and the list reference is kept as given.
 */
package kd.bos.image.pojo;

import java.util.List;

public class BillImageDetail {

	//在这个业务系统中，对应单据的id
	private Long billId;
	
	//影像编号
	private String imageNo;

	//影像状态
	private String imageState;
	//具体明细
	private List<ImageDetail> imageDetailList;

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public String getImageNo() {
		return imageNo;
	}

	public void setImageNo(String imageNo) {
		this.imageNo = imageNo;
	}

	public String getImageState() {
		return imageState;
	}

	public void setImageState(String imageState) {
		this.imageState = imageState;
	}

	public List<ImageDetail> getImageDetailList() {
		return imageDetailList;
	}

	public void setImageDetailList(List<ImageDetail> imageDetailList) {
		this.imageDetailList = imageDetailList;
	}

	@Override
	public String toString() {
		return "BillImageDetail{" +
				"billId=" + billId +
				", imageNo='" + imageNo + '\'' +
				", imageState='" + imageState + '\'' +
				", imageDetailList=" + imageDetailList +
				'}';
	}
}
