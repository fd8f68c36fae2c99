/*
 * EAS 登录 Web 服务的客户端：login 发一次 SOAP 请求，应答里的会话信息读成 WSContext（会话号）。
 */
package kd.bos.imageplatform.axis;

import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Holds no state beyond the endpoint, so one instance can be used for repeated logins, and each
 * call makes its own HTTP exchange through SoapTransport.
 */
public class EASLoginProxyServiceStub {

    /**
     * Namespace of the login operation element in the request body.
     */
    public static final String NAMESPACE = "urn:eas-login";

    private final String endpoint;

    public EASLoginProxyServiceStub(String endpoint) {
        this.endpoint = endpoint;
    }

    /** 登录；账号或密码不对时服务端回 SOAP Fault，这里抛出 RemoteException */
    public WSContext login(String userName, String password) throws RemoteException {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("userName", userName);
        args.put("password", password);
        // Sends an empty SOAPAction and no header; the LinkedHashMap keeps userName before
        // password in the body.
        Document reply = SoapTransport.call(endpoint, "", null, "login", NAMESPACE, args);
        // A reply with no sessionId element, or with that element marked nil, gives a context
        // whose session id is null rather than an error.
        return new WSContext(SoapTransport.text(reply, "sessionId"));
    }

    /** 登录后的会话上下文 */
    public static class WSContext {
        private final String sessionId;

        public WSContext(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getSessionId() {
            return sessionId;
        }
    }
}
