/*
 * Stand-in for the outside XML-to-bean mapper com.yukthitech.ccg.xml.XMLBeanParser, which no
 * registry serves. A small replacement on the JDK's DOM parser, with commons-beanutils for type
 * conversion:
 * - element and attribute names in hyphen-case map to camelCase members;
 * - an attribute, or an element holding only text, sets a property or is passed to a one-argument
 *   add... method; names match ignoring case;
 * - an element whose member is a two-argument add... method passes its "name" (or "key") and
 *   "value" attributes;
 * - the elements of a member whose setter takes a List are gathered and set as one list;
 * - any other element becomes a new bean of the adder's or setter's parameter type, filled the same
 *   way, then added or set. Where that type is an interface or abstract class, the element's "class"
 *   attribute names the concrete class.
 * Errors are unchecked.
 */
package com.yukthitech.ccg.xml;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.beanutils.ConvertUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLBeanParser {

	private static final String CLASS_ATTRIBUTE = "class";

	/**
	 * Parses the XML and applies the root element's attributes and children to the given root bean.
	 */
	public static void parse(InputStream input, Object root) {
		if (input == null) {
			throw new IllegalArgumentException("No XML input given");
		}
		Element element;
		try {
			element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
		} catch (Exception ex) {
			throw new IllegalStateException("An error occurred while parsing XML: " + ex.getMessage(), ex);
		}
		fill(root, element);
	}

	private static void fill(Object bean, Element element) {
		Map<Method, List<Object>> lists = new LinkedHashMap<>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			if (!CLASS_ATTRIBUTE.equals(attribute.getName())) {
				apply(bean, attribute.getName(), attribute.getValue(), null, lists);
			}
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				Element child = (Element) children.item(i);
				apply(bean, child.getTagName(), child.getTextContent().trim(), isTextOnly(child) ? null : child, lists);
			}
		}
		for (Map.Entry<Method, List<Object>> entry : lists.entrySet()) {
			invoke(bean, entry.getKey(), entry.getValue());
		}
	}

	private static boolean isTextOnly(Element element) {
		if (element.hasAttributes()) {
			return false;
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Passes the text, or a bean built from the element when one is given, to the adder or setter of
	 * the named member. A two-argument adder takes the element's "name" (or "key") and "value"
	 * attributes; a setter of a List gathers the values of all such elements, set once in fill.
	 */
	private static void apply(Object bean, String name, String text, Element element, Map<Method, List<Object>> lists) {
		String member = toCamelCase(name);
		Method pair = (element == null) ? null : findMethod(bean.getClass(), "add" + member, 2);
		Method method = findMethod(bean.getClass(), "add" + member, 1);
		if (method == null) {
			method = findMethod(bean.getClass(), "set" + member, 1);
		}
		if (method == null && pair == null) {
			throw new IllegalArgumentException(String.format("No adder or setter found for '%s' on type %s", name, bean.getClass().getName()));
		}
		try {
			if (pair != null) {
				String key = element.hasAttribute("name") ? element.getAttribute("name") : element.getAttribute("key");
				invoke(bean, pair, key, element.getAttribute("value"));
				return;
			}
			Class<?> type = method.getParameterTypes()[0];
			boolean list = List.class.equals(type);
			if (list) {
				type = (Class<?>) ((ParameterizedType) method.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
			}
			Object value;
			if (element == null) {
				value = ConvertUtils.convert(text, type);
			} else {
				value = newBean(type, element);
				fill(value, element);
			}
			if (list) {
				lists.computeIfAbsent(method, key -> new ArrayList<>()).add(value);
			} else {
				invoke(bean, method, value);
			}
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException(String.format("An error occurred while setting '%s' on type %s", name, bean.getClass().getName()), ex);
		}
	}

	private static void invoke(Object bean, Method method, Object... values) {
		try {
			method.invoke(bean, values);
		} catch (Exception ex) {
			throw new IllegalStateException(String.format("An error occurred while calling %s on type %s", method.getName(), bean.getClass().getName()), ex);
		}
	}

	private static Object newBean(Class<?> type, Element element) throws Exception {
		if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
			String className = element.getAttribute(CLASS_ATTRIBUTE);
			if (className.isEmpty()) {
				throw new IllegalArgumentException(String.format("No '%s' attribute names the concrete type of <%s> (%s)",
						CLASS_ATTRIBUTE, element.getTagName(), type.getName()));
			}
			type = Class.forName(className);
		}
		return type.getConstructor().newInstance();
	}

	/**
	 * Names match ignoring case, so "init-param" finds setInitparam.
	 */
	private static Method findMethod(Class<?> type, String name, int parameterCount) {
		for (Method method : type.getMethods()) {
			if (method.getName().equalsIgnoreCase(name) && method.getParameterCount() == parameterCount) {
				return method;
			}
		}
		return null;
	}

	/**
	 * "init-param" becomes "InitParam", ready to follow "add" or "set".
	 */
	private static String toCamelCase(String name) {
		StringBuilder builder = new StringBuilder();
		for (String part : name.split("-")) {
			if (!part.isEmpty()) {
				builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		return builder.toString();
	}
}
