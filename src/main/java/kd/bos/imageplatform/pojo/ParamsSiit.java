/*
 * 国信合成影像中心的请求参数：一个服务名加按顺序排列的参数；toXml 生成放进 SOAP CDATA 的请求 XML
 * （<root><servicename>..</servicename><params><字段>值</字段>..</params></root>）。
 */
package kd.bos.imageplatform.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParamsSiit {
	private final String serviceName;
	/**
	 * Elements appear in the XML in put order. Putting a key that already exists replaces its
	 * value but keeps the key's first position.
	 */
	private final Map<String, String> params = new LinkedHashMap<>();

	public ParamsSiit(String serviceName) {
		this.serviceName = serviceName;
	}

	public ParamsSiit put(String key, Object value) {
		// null becomes an empty string, so put("billid", null) yields <billid></billid>. Any other
		// value is converted with String.valueOf, so 5L becomes "5".
		params.put(key, value == null ? "" : String.valueOf(value));
		return this;
	}

	public String toXml() {
		StringBuilder xml = new StringBuilder(256);
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><servicename>").append(escape(serviceName))
				.append("</servicename><params>");
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Only values are escaped. Keys are written as they are, so each key must already be a
			// valid XML element name.
			xml.append('<').append(e.getKey()).append('>').append(escape(e.getValue())).append("</")
					.append(e.getKey()).append('>');
		}
		return xml.append("</params></root>").toString();
	}

	/** 转义后值里不会出现 "]]>"，请求 XML 可以整体放进 CDATA */
	private static String escape(String value) {
		// & is replaced first so that the & in the entities added afterwards is not escaped a
		// second time. For example, "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
