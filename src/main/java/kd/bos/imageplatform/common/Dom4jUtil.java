/*
 * 扫描端 XML 的解析与生成（JDK 的 javax.xml DOM）。格式：
 *   <ImageList>
 *     <Image><imageNo>IM001</imageNo><billNo>B001</billNo>...</Image>
 *     ...
 *   </ImageList>
 * 根元素下每个子元素是一条记录，记录下每个子元素是一个属性，元素名即 JavaBean 属性名（解析时不区分大小写）。
 * 生成时为空的属性不写；调用方已转义的值（&amp; 等）原样保留，其余的 &、<、> 在此转义。
 */
package kd.bos.imageplatform.common;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.imageplatform.pojo.BaseImageInfo;
import kd.bos.imageplatform.pojo.BaseImageList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Static helpers only; parsing maps element names to writable bean properties while writing walks
 * readable ones, so a property that has only a getter is written out but ignored when read back.
 */
public class Dom4jUtil {

	private static final Log log = LogFactory.getLog(Dom4jUtil.class);

	/**
	 * toXml writes this as the root, but getImageList does not check the root name and takes every
	 * child element of whatever root it finds as a record.
	 */
	public static final String ROOT = "ImageList";
	public static final String ITEM = "Image";

	/** 已转义的实体，生成时不再转义其中的 & */
	private static final Pattern ENTITY_AMP = Pattern.compile("&(?!(amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)");

	private Dom4jUtil() {
	}

	/**
	 * 解析影像列表 XML，每条记录生成一个 clazz 实例并按元素名设值；未知的元素忽略。
	 */
	public static BaseImageList getImageList(String xml, Class<? extends BaseImageInfo> clazz) {
		BaseImageList imageList = new BaseImageList();
		// A malformed document, or one with a DOCTYPE, throws KDBizException from parse before any
		// record is built.
		Element root = parse(xml).getDocumentElement();
		// Built once per call and shared by all records; keys are lowercased property names, so
		// imageNo is found under imageno.
		Map<String, PropertyDescriptor> properties = writableProperties(clazz);
		NodeList items = root.getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			Node item = items.item(i);
			// Skips the whitespace text and comments between records, so indented input parses the
			// same as compact input.
			if (item.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			BaseImageInfo imageInfo = newInstance(clazz);
			NodeList fields = item.getChildNodes();
			for (int j = 0; j < fields.getLength(); j++) {
				Node field = fields.item(j);
				if (field.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				// The node name is used as is, and the parser is not namespace aware, so a
				// prefixed element such as a:imageNo matches no property.
				PropertyDescriptor property = properties.get(field.getNodeName().toLowerCase(Locale.ROOT));
				if (property != null) {
					// Text is trimmed first; if a record repeats an element, the last one wins.
					setValue(imageInfo, property, field.getTextContent().trim());
				}
			}
			// A record with no recognized elements still adds an instance holding its default
			// values.
			imageList.addImageList(imageInfo);
		}
		return imageList;
	}

	/**
	 * 把一组 JavaBean 写成影像列表 XML，每个对象一条记录。
	 */
	public static String toXml(List<?> beans) {
		// The output declares UTF-8, so whoever turns the string into bytes must encode it as
		// UTF-8.
		StringBuilder xml = new StringBuilder(256);
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append('<').append(ROOT).append('>');
		// A null list gives an empty ImageList element, while a null entry inside the list throws
		// NullPointerException at getClass.
		if (beans != null) {
			for (Object bean : beans) {
				xml.append('<').append(ITEM).append('>');
				// Introspection stops at Object, so getClass never becomes a class element.
				for (PropertyDescriptor property : beanInfo(bean.getClass()).getPropertyDescriptors()) {
					Method read = property.getReadMethod();
					// Setter-only properties have no read method and are skipped.
					if (read == null) {
						continue;
					}
					Object value = invoke(read, bean);
					// Null values are left out, but an empty string still produces an empty
					// element.
					if (value == null) {
						continue;
					}
					// The introspected property name becomes the element name, so getImageNo
					// writes imageNo.
					xml.append('<').append(property.getName()).append('>');
					xml.append(escape(value.toString()));
					xml.append("</").append(property.getName()).append('>');
				}
				xml.append("</").append(ITEM).append('>');
			}
		}
		xml.append("</").append(ROOT).append('>');
		return xml.toString();
	}

	private static String escape(String value) {
		// Only an & that does not start a known entity is escaped: "A&B" becomes "A&amp;B", while
		// "A&amp;B" and "&lt;" stay as they are.
		String escaped = ENTITY_AMP.matcher(value).replaceAll("&amp;");
		// Quotes are not escaped, since values only appear as element text; "a<b & c" becomes
		// "a&lt;b &amp; c".
		return escaped.replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Document parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A DOCTYPE in the input is rejected outright, so such XML ends in KDBizException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 错误只以异常报出，不另打印到控制台
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// The log gets the raw message with the stack trace, while the thrown KDBizException
			// carries a localized text and not the cause.
			log.error("解析影像XML失败：" + e.getMessage(), e);
			throw new KDBizException(String.format(
					ResManager.loadKDString("解析影像XML失败：%1$s", "Dom4jUtil_0", "bos-image-formplugin"), e.getMessage()));
		}
	}

	private static Map<String, PropertyDescriptor> writableProperties(Class<?> clazz) {
		Map<String, PropertyDescriptor> properties = new HashMap<>(16);
		for (PropertyDescriptor property : beanInfo(clazz).getPropertyDescriptors()) {
			// Read-only properties are left out, so an element naming one is ignored rather than
			// failing.
			if (property.getWriteMethod() != null) {
				properties.put(property.getName().toLowerCase(Locale.ROOT), property);
			}
		}
		return properties;
	}

	private static BeanInfo beanInfo(Class<?> clazz) {
		try {
			// Stops at Object so the class property from getClass is excluded.
			return Introspector.getBeanInfo(clazz, Object.class);
		} catch (IntrospectionException e) {
			throw new IllegalStateException(e);
		}
	}

	private static BaseImageInfo newInstance(Class<? extends BaseImageInfo> clazz) {
		try {
			// Needs a no-argument constructor that is accessible from here; otherwise the
			// reflection failure is rethrown as IllegalStateException.
			return clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object invoke(Method method, Object target, Object... args) {
		try {
			return method.invoke(target, args);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			// Unwraps the exception thrown inside the getter or setter so the
			// IllegalStateException carries the real cause.
			throw new IllegalStateException(e.getCause());
		}
	}

	/**
	 * 按属性类型转换文本：字符串原样，数字与布尔按文本解析，空文本不设值。
	 */
	private static void setValue(Object target, PropertyDescriptor property, String text) {
		Class<?> type = property.getPropertyType();
		Object value;
		// Strings take the trimmed text even when it is empty, so an empty element sets "" rather
		// than leaving null.
		if (type == String.class) {
			value = text;
		} else if (text.isEmpty()) {
			return;
		} else if (type == int.class || type == Integer.class) {
			// Non-numeric text throws NumberFormatException here, which is not caught and stops
			// the whole parse.
			value = Integer.valueOf(text);
		} else if (type == long.class || type == Long.class) {
			value = Long.valueOf(text);
		} else if (type == boolean.class || type == Boolean.class) {
			// Boolean.valueOf gives true only for "true" in any case, so "1" or "yes" give false.
			value = Boolean.valueOf(text);
		} else {
			// Other types, such as Date, are not converted, and the element is dropped without
			// notice.
			return;
		}
		invoke(property.getWriteMethod(), target, value);
	}
}
