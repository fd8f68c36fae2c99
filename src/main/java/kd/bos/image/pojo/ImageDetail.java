/*
 * Holds the facts about one image file: its id, name, download address, source flags, file type
 * and recognition outcome. Every field is set and read on its own with no checks, so nothing keeps
 * the flags and values consistent with each other. Callers fill it and pass it on, for example
 * inside the detail list of BillImageDetail.
 */
package kd.bos.image.pojo;

import kd.bos.image.enums.ImageFileTypeEnum;

public class ImageDetail {

	//影像ID
	private String fileId;

	//识别结果是否存在, true为存在, false为不存在
	private boolean hasOcrResult;
	
	//下载url地址
	private String downloadUrl;
	
	//识别结果
	private String orcResult; 
	

	//影像的来源
	private String source;
	
	//是否来自于附件池
	private boolean fromAttachZone;
	
	//是否来自影像系统
	private boolean fromImageSys;
	
	//文件名字
	private String fileName;

	/**
	 * Null until setImageFileTypeEnum is called; nothing derives it from fileName.
	 */
	private ImageFileTypeEnum imageFileTypeEnum;
	
	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public boolean isHasOcrResult() {
		return hasOcrResult;
	}

	/**
	 * Does not touch orcResult, so the flag and the stored result can disagree; callers must set
	 * both.
	 */
	public void setHasOcrResult(boolean hasOcrResult) {
		this.hasOcrResult = hasOcrResult;
	}

	public String getOrcResult() {
		return orcResult;
	}

	public void setOrcResult(String orcResult) {
		this.orcResult = orcResult;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public boolean isFromAttachZone() {
		return fromAttachZone;
	}

	public void setFromAttachZone(boolean fromAttachZone) {
		this.fromAttachZone = fromAttachZone;
	}

	/**
	 * fromAttachZone and fromImageSys are separate flags, so both may be true, or both false, at
	 * the same time.
	 */
	public boolean isFromImageSys() {
		return fromImageSys;
	}

	public void setFromImageSys(boolean fromImageSys) {
		this.fromImageSys = fromImageSys;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public ImageFileTypeEnum getImageFileTypeEnum() {
		return imageFileTypeEnum;
	}

	public void setImageFileTypeEnum(ImageFileTypeEnum imageFileTypeEnum) {
		this.imageFileTypeEnum = imageFileTypeEnum;
	}

	@Override
	public String toString() {
		return "ImageDetail{" +
				"fileId='" + fileId + '\'' +
				", hasOcrResult=" + hasOcrResult +
				", downloadUrl='" + downloadUrl + '\'' +
				", orcResult='" + orcResult + '\'' +
				", source='" + source + '\'' +
				", fromAttachZone=" + fromAttachZone +
				", fromImageSys=" + fromImageSys +
				", fileName='" + fileName + '\'' +
				", imageFileTypeEnum=" + imageFileTypeEnum +
				'}';
	}
}
