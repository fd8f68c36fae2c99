/*
 * EAS Web 服务的客户端：callMethodForEASLogin 用 EASConfig 的账号登录，得到带会话号的 WSContext；
 * callMethodForEasService 把方法与参数（in0、in1 ...）连同会话号头一起 POST 到门面地址，
 * 返回应答的 <方法名>Return，SOAP Fault 时抛出 RemoteException。
 */
package kd.bos.imageplatform.service;

import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.imageplatform.axis.EASLoginProxyServiceStub;
import kd.bos.imageplatform.axis.SoapTransport;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EasWebServiceClient {

    private static final Log log = LogFactory.getLog(EasWebServiceClient.class);

    /** 会话号 SOAP 头的命名空间与元素名 */
    public static final String SESSION_NAMESPACE = "urn:eas-login";
    public static final String SESSION_HEADER = "SessionId";

    /**
     * The only fields are static constants, so this single shared instance holds no per-call state
     * and each call reloads its configuration.
     */
    private static final EasWebServiceClient INSTANCE = new EasWebServiceClient();

    public static EasWebServiceClient getInstance() {
        return INSTANCE;
    }

    /**
     * 登录 EAS；登录被拒、连不上或没有拿到会话号时返回 null
     */
    public EASLoginProxyServiceStub.WSContext callMethodForEASLogin() {
        // When nothing is enabled, EASConfig.getConfig throws KDBizException, and this method does
        // not catch it.
        EASConfig eas = EASConfig.getConfig();
        String endpoint = "http://" + eas.getIP() + ":" + eas.getPort() + "/ormrpc/services/EASLogin";
        try {
            EASLoginProxyServiceStub.WSContext ctx = new EASLoginProxyServiceStub(endpoint).login(eas.getUserName(),
                    eas.getPassword());
            // A missing or empty session id is treated like a failed login, so callers only need
            // to check for null.
            if (ctx.getSessionId() == null || ctx.getSessionId().isEmpty()) {
                log.error("登录EAS没有返回会话号：" + endpoint);
                return null;
            }
            return ctx;
        } catch (RemoteException e) {
            log.error("登录EAS失败：" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * @param params 按顺序的参数
     * @param namespaceURI 门面地址（可带 ?wsdl），也用作方法元素的命名空间
     * @param methodName 方法名
     * @param sessionId 登录得到的会话号
     * @return 应答中 <方法名>Return 的文本
     */
    public Object callMethodForEasService(Object[] params, String namespaceURI, String methodName, String sessionId)
            throws RemoteException {
        int query = namespaceURI.indexOf('?');
        String endpoint = query < 0 ? namespaceURI : namespaceURI.substring(0, query);
        Map<String, Object> args = new LinkedHashMap<>();
        // Arguments are named by position (in0, in1 and so on). A null params array sends no
        // arguments.
        for (int i = 0; params != null && i < params.length; i++) {
            args.put("in" + i, params[i]);
        }
        // String.valueOf turns a null sessionId into the text "null" instead of failing.
        String header = "<s:" + SESSION_HEADER + " xmlns:s=\"" + SESSION_NAMESPACE + "\">"
                + SoapTransport.escape(String.valueOf(sessionId)) + "</s:" + SESSION_HEADER + ">";
        // The stripped endpoint is used both as the address and as the method namespace. The
        // result is the text of the element whose name is methodName plus "Return", so getImages
        // yields getImagesReturn.
        return SoapTransport.text(SoapTransport.call(endpoint, "", header, methodName, endpoint, args),
                methodName + "Return");
    }
}
