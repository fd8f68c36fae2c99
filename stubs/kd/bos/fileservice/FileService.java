// 平台附件文件服务的替身：附件存放在本机目录（系统属性 kd.fileservice.root，默认临时目录下的 kd-fileservice），
// getRealPath 把文件服务里的路径换成该目录下文件的地址
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FileService {
    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    public String getRealPath(String path) {
        String relative = path.startsWith("/") ? path.substring(1) : path;
        return root.resolve(relative).toUri().toString();
    }

    static Path defaultRoot() {
        String configured = System.getProperty("kd.fileservice.root");
        return configured != null ? Paths.get(configured)
                : Paths.get(System.getProperty("java.io.tmpdir"), "kd-fileservice");
    }
}
