/*
 * 解析国信合成影像中心的应答：SOAP 应答的 *Return 元素里是转义后的结果 XML
 * （<root><result>..</result><success>..</success><errormsg>..</errormsg></root>），
 * 读成 ResultMsg；SOAP Fault 抛出带 faultstring 的异常。
 */
package kd.bos.imageplatform.util;

import com.siit.image.wscommon.tools.ResultMsg;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.bos.dataentity.resource.ResManager;

public class XmlParseUtil {

	private XmlParseUtil() {
	}

	/**
	 * Checks in a fixed order: a Fault anywhere wins, then the first result element, and only then
	 * an escaped payload, which a recursive call parses again. All lookups match by local name in
	 * any namespace.
	 */
	public static ResultMsg getResultMsg(String xml) throws Exception {
		if (xml == null || xml.trim().isEmpty()) {
			throw new IllegalArgumentException(ResManager.loadKDString("影像中心应答为空。", "XmlParseUtil_0", "bos-image-formplugin"));
		}
		Document doc = parse(xml);
		Element fault = first(doc, "Fault");
		if (fault != null) {
			Element faultString = first(fault, "faultstring");
			throw new Exception(faultString == null ? fault.getTextContent() : faultString.getTextContent());
		}
		Element result = first(doc, "result");
		if (result != null) {
			ResultMsg msg = new ResultMsg();
			// Only result is trimmed; success and errormsg keep their whitespace and are null when
			// their elements are absent.
			msg.setResult(result.getTextContent().trim());
			msg.setSuccess(text(doc, "success"));
			msg.setErrormsg(text(doc, "errormsg"));
			return msg;
		}
		// SOAP 应答：结果 XML 作为文本放在返回元素里
		NodeList all = doc.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			String text = e.getTextContent().trim();
			if (!hasChildElement(e) && text.startsWith("<")) {
				return getResultMsg(text);
			}
		}
		// The whole response goes into the message, so the caller sees what was received.
		throw new IllegalArgumentException(String.format(
				ResManager.loadKDString("影像中心应答中没有结果：%1$s", "XmlParseUtil_1", "bos-image-formplugin"), xml));
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed so that getElementsByTagNameNS with "*" matches a prefixed element such as
		// soap:Fault by its local name.
		factory.setNamespaceAware(true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// Any response carrying a DOCTYPE declaration fails to parse, and the exception reaches
		// the caller.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Searches only the descendants of root, never root itself, and returns the first in document
	 * order or null.
	 */
	private static Element first(Node root, String localName) {
		NodeList list = root instanceof Document ? ((Document) root).getElementsByTagNameNS("*", localName)
				: ((Element) root).getElementsByTagNameNS("*", localName);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	private static String text(Document doc, String localName) {
		Element e = first(doc, localName);
		return e == null ? null : e.getTextContent();
	}

	/**
	 * Looks at direct children only; text and comment nodes do not count.
	 */
	private static boolean hasChildElement(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}
}
