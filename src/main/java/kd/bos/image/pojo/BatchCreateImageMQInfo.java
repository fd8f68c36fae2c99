/*
 * Carries one batch of image records with the image-system and external-system numbers, the acting
 * user's id and name, a string map and a flag. It only stores and returns what was set, with no
 * checks, so each field stays null, or false for the flag, until its setter runs. Setters keep the
 * caller's list and map references, so later changes to them show through the getters.
 */
package kd.bos.image.pojo;

import java.util.List;
import java.util.Map;

public class BatchCreateImageMQInfo {

	private String imageSysNumber;

	private String externSysNumber;
	
	private List<ImageInfo> imageInfoList;
	
	private Long userId;
	
	private String userName;

	private Map<String, String> synEas4Kd;

	private boolean synEasParam;
 
	public String getImageSysNumber() {
		return imageSysNumber;
	}

	public void setImageSysNumber(String imageSysNumber) {
		this.imageSysNumber = imageSysNumber;
	}

	public List<ImageInfo> getImageInfoList() {
		return imageInfoList;
	}

	public void setImageInfoList(List<ImageInfo> imageInfoList) {
		this.imageInfoList = imageInfoList;
	}




	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}


	public String getExternSysNumber() {
		return externSysNumber;
	}

	public void setExternSysNumber(String externSysNumber) {
		this.externSysNumber = externSysNumber;
	}

	public Map<String, String> getSynEas4Kd() {
		return synEas4Kd;
	}

	public void setSynEas4Kd(Map<String, String> synEas4Kd) {
		this.synEas4Kd = synEas4Kd;
	}

	public boolean isSynEasParam() {
		return synEasParam;
	}

	public void setSynEasParam(boolean synEasParam) {
		this.synEasParam = synEasParam;
	}

	@Override
	public String toString() {
		return "BatchCreateImageMQInfo{" +
				"imageSysNumber='" + imageSysNumber + '\'' +
				", externSysNumber='" + externSysNumber + '\'' +
				", imageInfoList=" + imageInfoList +
				", userId=" + userId +
				", userName='" + userName + '\'' +
				", synEas4Kd=" + synEas4Kd +
				", synEasParam=" + synEasParam +
				'}';
	}
}
