// 平台文件服务工厂的替身：给出附件文件服务（本机目录）
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService(FileService.defaultRoot());

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
