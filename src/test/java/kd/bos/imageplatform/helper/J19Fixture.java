// J19 测试的公共准备：启动影像系统替身服务器并登记各协议的账号；每个测试一个新租户，
// 写入用户、根组织和一行指向替身服务器、已启用（enable=A）的影像系统配置
package kd.bos.imageplatform.helper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubData;
import kd.bos.stubapp.imagesys.ImageBillStore;
import kd.bos.stubapp.imagesys.ImageSysServer;

final class J19Fixture {
    static final ImageSysServer SERVER = ImageSysServer.start();
    static final ImageBillStore STORE = SERVER.store();

    static {
        SERVER.addFpyClient("j19-client", "j19-secret");
        SERVER.addEasUser("easuser", "easpwd");
        // 新国信合成助手里写定的客户编码与供应商编码
        SERVER.addNgxhcClient("<client-code>", "<isv-code>");
    }

    static DynamicObject user;
    static DynamicObject org;

    private J19Fixture() {
    }

    /** 新租户，只有一行已启用的影像系统配置；plugin 为空时由工厂按编码找助手 */
    static void enable(String number, String plugin, String secret) {
        StubData.useTenant("j19-" + UUID.randomUUID(), "acc", 0, "zhang");
        BosImageDistributeSessionCache.remove(SSCImageUtils.IMGSYS_CACHE_KEY);
        BosImageDistributeSessionCache.remove(SSCImageUtils.HAS_ENABLE_SYS);
        user = StubData.save("bos_user", "number", "u1", "username", "zhang", "name", "张三", "phone", "13800000000");
        RequestContext.get().setUserId(user.getPkValue().toString());
        org = StubData.save("bos_org", "number", "O1", "name", "示例公司");
        DynamicObject erp = StubData.save("bos_externalerp", "number", "EAS".equals(number) ? "EAS" : "XH", "name", "ERP");
        StubData.save("bas_imageconfig", "number", number, "name", number, "enable", "A", "externalerp", erp,
                "imagesystermip", SERVER.host(), "imageport", String.valueOf(SERVER.port()), "imageurl", SERVER.baseUrl(),
                "clientid", "EAS".equals(number) ? "easuser" : "j19-client", "clientsecret", secret, "imageplugin", plugin);
        if (plugin != null) {
            // 配置保存后平台登记该编码的助手
            NoticeImageSysFactory.registerHelperInstance(number, plugin);
        }
    }

    static void enable(String number) {
        enable(number, null, "EAS".equals(number) ? "easpwd" : "j19-secret");
    }

    /** 已启用的配置改指向 url */
    static void pointTo(String url) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bas_imageconfig", "imageurl", new QFilter[0]);
        row.set("imageurl", url);
        SaveServiceHelper.save(new DynamicObject[]{row});
        BosImageDistributeSessionCache.remove(SSCImageUtils.IMGSYS_CACHE_KEY);
    }

    interface Call {
        void run(String url) throws Exception;
    }

    /** 只接一个连接的 HTTP 服务，以 reply 应答 call 的请求；返回客户端在收到应答后 10 秒内是否关了连接 */
    static boolean closesConnection(String reply, Call call) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Boolean> closed = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    StringBuilder head = new StringBuilder();
                    while (!head.toString().endsWith("\r\n\r\n")) {
                        int c = in.read();
                        if (c < 0) {
                            return false;
                        }
                        head.append((char) c);
                    }
                    Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                    in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
                    byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + body.length
                            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                    out.flush();
                    socket.setSoTimeout(10000);
                    return in.read() == -1;
                } catch (SocketTimeoutException e) {
                    return false;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            call.run("http://127.0.0.1:" + server.getLocalPort());
            return closed.get(30, TimeUnit.SECONDS);
        }
    }

    /** 在影像系统里建一张影像单据，返回影像编码 */
    static String create() {
        String no = "J19" + UUID.randomUUID().toString().substring(0, 8);
        STORE.push(no, Map.of("billid", "1001"));
        return no;
    }

    static String state(String no) {
        return STORE.find(no) == null ? null : STORE.find(no).getState();
    }

    static NoticeImageSysViewInfo view(String barCode, boolean app) {
        NoticeImageSysViewInfo info = new NoticeImageSysViewInfo();
        info.setBarCode(barCode);
        info.setApp(app);
        info.setViewPersonId(user.getPkValue().toString());
        info.setViewPersonName("张三");
        return info;
    }

    static NoticeImageSys2RescanInfo rescan(String no) {
        NoticeImageSys2RescanInfo info = new NoticeImageSys2RescanInfo();
        info.setBarCode(no);
        info.setBillId("1001");
        info.setRescanMessage("票据不清晰");
        info.setRescanPerson(RequestContext.get().getCurrUserId());
        return info;
    }

    static NoticeImageSysCancelRescanInfo cancel(String no) {
        return new NoticeImageSysCancelRescanInfo("1001", "取消退扫", no);
    }

    static NoticeImageSysDestroyInfo destroy(String no) {
        NoticeImageSysDestroyInfo info = new NoticeImageSysDestroyInfo();
        info.setImageNo(no);
        info.setMessage("单据删除");
        info.setOpreatePerson(user.getPkValue().toString());
        info.setUseraccount(user.getPkValue().toString());
        return info;
    }
}
