/*
 * Defines the operations the platform uses to drive an external image system. Every subclass must
 * implement getting scan and view URLs, rescan and cancel, destroy, starting a workflow and
 * reading image details. The other operations have defaults that return null, return a fresh empty
 * ImageInfo or do nothing. A subclass therefore overrides only what its system supports, and
 * callers must accept those defaults. Instances are obtained through NoticeImageSysFactory, which
 * maps system numbers to subclasses.
 */
package kd.bos.imageplatform.helper;

import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import kd.bos.image.pojo.ImageDetail;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;

/**
 * 平台系统对影像系统对接通知抽象类
 */
public  abstract class NoticeImageSysHelper {


    /**
     * 获取影像系统扫描界面Url
     * @param scanHomeInfo  影像系统扫描界面需要参数
     * @return
     * @throws Exception
     * @throws ServiceException
     */
    public abstract String getScanHomeUrl(NoticeImageSys2getScanHomeInfo scanHomeInfo) throws Exception, ServiceException;

    /**
     * 影像重新扫描
     * @param rescanInfo 影像系统重新扫描需要参数
     * @return
     */
    public abstract String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception;

    /**
     * 影像取消重新扫描
     * @param cancelRescanInfo 影像系统取消重新扫描需要的参数
     * @return
     */
    public abstract String  cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception;

    /**
     * 查看影像
     * @param viewPhotoInfo 查看影像影像系统所需参数
     * @return
     * @throws Exception
     */
    public abstract String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception;

    /**
     * 手机端查看影像
     * @return
     * @throws Exception
     */
    public String viewPhotoOnPhone() throws Exception {
        // Returns null by default, and the other optional String operations below do the same. A
        // caller gets null from any helper that does not override them.
        return null;
    };

    /**
     * 批量查看影像
     * @return
     * @throws Exception
     */
    public String viewPhotos() throws Exception{
        return null;
    };

    /**
     * 手机端批量查看影像
     * @return
     * @throws Exception
     */
    public String viewPhotosOnPhone() throws Exception {
        return null;
    };

    /**
     * 上传影像
     * @return
     * @throws Exception
     */
    public String  imageUpload() throws Exception {
        return null;
    };

    /**
     * 单据提交通知影像同步凭证信息
     * @return
     * @throws Exception
     */
    public String synVoucherInfo() throws Exception {
        return null;
    };

    /**
     * 删除影像
     * @return
     * @throws Exception
     */
    public String  deleteImage() throws Exception{
        return null;
    };
 
    /**
     * 影像销毁
     * @param destroyInfo  影像需要参数
     * @return
     * @throws Exception
     */
    public abstract String  destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception;


    /**
     * 单据提交将信息提交到影像系统
     * @return
     * @throws Exception
     */
    public String submit2ImageSys() throws Exception{
        return null;
    }

    /**
     * 发起工作流信息
     */
    public abstract String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow)throws Exception;

    /**
     * 获取影像明细
     * @param pkValue
     * @param imageNo
     * @return
     * @throws Exception
     */
    public abstract List<ImageDetail> getImageDetails(Long pkValue,String imageNo)throws Exception;


    /**
     * 影像审核
     * @param imageInfo
     * @return
     */
    public ImageInfo auditImage(ImageInfo imageInfo) {
        // Returns a new empty ImageInfo rather than the argument, so nothing set on the input
        // comes back to the caller unless a subclass overrides this.
        return new ImageInfo();
    }

    /**
     * 影像归档
     * @param imageInfo
     * @return
     */
    public ImageInfo enableArchive(ImageInfo imageInfo) {
        // Same default as auditImage: the argument is ignored.
        return new ImageInfo();
    }

    /**
     * 推送影像信息给其他应用
     * @param imageInfo
     */
    public void pushImageInfo(ImageInfo imageInfo){

    }

    /**
     * Batch form of pushImageInfo; by default it ignores the map and does nothing.
     */
    public void pushImageInfoBatch(Map<String, ImageInfo> billImageInfoMap){

    }
}
