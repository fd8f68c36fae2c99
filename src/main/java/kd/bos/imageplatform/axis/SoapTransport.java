/*
 * SOAP 1.1 over HTTP 的收发：把操作元素包成信封 POST 到端点，解析应答；SOAP Fault 或非 200 的应答抛出
 * RemoteException。IScanWebServiceImplServiceStub、EASLoginProxyServiceStub 与 EasWebServiceClient 共用。
 */
package kd.bos.imageplatform.axis;

import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.imageplatform.util.HttpClientUtils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds no state; each call builds and closes its own HTTP client, so calls do not share
 * connections.
 */
public final class SoapTransport {

    /**
     * Passed to createHttpClient together with READ_TIMEOUT on every call; neither value can be
     * set from outside.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Bound to the xsi prefix on the envelope so that null arguments can be written as xsi:nil and
     * nil results can be recognized in text.
     */
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private SoapTransport() {
    }

    /**
     * 发送一个操作并返回应答文档
     *
     * @param header 放进 soapenv:Header 的 XML，可为 null
     * @param operation 操作元素名
     * @param namespace 操作元素的命名空间
     * @param args 参数（元素名 → 值，值为 null 时发 xsi:nil）
     */
    public static Document call(String endpoint, String soapAction, String header, String operation, String namespace,
            Map<String, ?> args) throws RemoteException {
        StringBuilder body = new StringBuilder(512);
        // The header text goes in unescaped, so callers must pass well-formed XML; the operation
        // name and argument keys are also written as given, and only the namespace and the values
        // go through escape.
        body.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"")
                .append(XSI).append("\"><soapenv:Header>").append(header == null ? "" : header)
                .append("</soapenv:Header><soapenv:Body><ns:").append(operation).append(" xmlns:ns=\"")
                .append(escape(namespace)).append("\">");
        // Example: operation login with userName u and a null password gives a login element
        // holding ns:userName with text u and an empty ns:password element with xsi:nil set to
        // true.
        for (Map.Entry<String, ?> arg : args.entrySet()) {
            if (arg.getValue() == null) {
                body.append("<ns:").append(arg.getKey()).append(" xsi:nil=\"true\"/>");
            } else {
                // Non-string values go through String.valueOf, so a boolean true is sent as true.
                body.append("<ns:").append(arg.getKey()).append('>').append(escape(String.valueOf(arg.getValue())))
                        .append("</ns:").append(arg.getKey()).append('>');
            }
        }
        body.append("</ns:").append(operation).append("></soapenv:Body></soapenv:Envelope>");

        String reply;
        int status;
        try {
            // The try-with-resources closes the response and the finally closes the client, so
            // both are released even when execute throws.
            CloseableHttpClient client = HttpClientUtils.createHttpClient(CONNECT_TIMEOUT, READ_TIMEOUT);
            HttpPost post = new HttpPost(endpoint);
            // The action is always wrapped in double quotes, so an empty action is sent as "" in
            // the SOAP 1.1 quoted form.
            post.addHeader("SOAPAction", "\"" + soapAction + "\"");
            post.setEntity(new StringEntity(body.toString(), ContentType.create("text/xml", "UTF-8")));
            try (CloseableHttpResponse response = client.execute(post)) {
                status = response.getStatusLine().getStatusCode();
                // A reply with no entity becomes "", which then fails parsing and is reported
                // together with the HTTP status.
                reply = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            } finally {
                client.close();
            }
        } catch (Exception e) {
            // Connection failures and I/O errors all become a RemoteException that carries the
            // endpoint, the message and the cause.
            throw new RemoteException(String.format(ResManager.loadKDString("调用 %1$s 失败：%2$s", "SoapTransport_0",
                    "bos-image-formplugin"), endpoint, e.getMessage()), e);
        }
        Document doc;
        try {
            // A body that is not XML, such as an HTML error page, is reported with the status and
            // the raw reply.
            doc = parse(reply);
        } catch (Exception e) {
            throw new RemoteException(String.format(ResManager.loadKDString("HTTP %1$s，应答不是 SOAP：%2$s",
                    "SoapTransport_1", "bos-image-formplugin"), status, reply), e);
        }
        String fault = text(doc, "faultstring");
        // Checked before the status so that a SOAP fault, which SOAP 1.1 services return with HTTP
        // 500, reports its faultstring instead of a generic HTTP error; a Fault with no
        // faultstring gives a RemoteException with a null message.
        if (fault != null || first(doc, "Fault") != null) {
            throw new RemoteException(fault);
        }
        // Reached only by well-formed replies without a fault, for example a 404 that has an XML
        // body.
        if (status != 200) {
            throw new RemoteException(String.format(ResManager.loadKDString("HTTP %1$s：%2$s", "SoapTransport_2",
                    "bos-image-formplugin"), status, reply));
        }
        return doc;
    }

    /** 第一个该本地名元素的文本；没有或 xsi:nil 时为 null */
    public static String text(Document doc, String localName) {
        Element e = first(doc, localName);
        // The nil attribute is looked up only in the XML Schema instance namespace, so a nil
        // marker in another namespace is not recognized.
        if (e == null || "true".equals(e.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        // getTextContent joins the text of all descendants, so a result element with child
        // elements gives their concatenated text.
        return e.getTextContent();
    }

    public static String escape(String value) {
        // & is replaced first so the entities made by the later replacements are not escaped
        // again; apostrophes stay as they are, which element text and the double-quoted namespace
        // attribute allow.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element first(Document doc, String localName) {
        // The "*" namespace matches any namespace, so the first match anywhere in the document,
        // header included, is used.
        NodeList list = doc.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the "*" lookups and the xsi:nil check to see local
        // names and namespaces.
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Any DOCTYPE in a reply makes parsing fail, which call reports as a reply that is not
        // SOAP.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
