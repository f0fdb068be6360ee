// Stand-in for the host server's XML element: names, attribute names and xmlns are interned;
// attribute values and text are held in their escaped XML form and written unchanged.
package telnolor.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public class Element {

	private String name;
	private String xmlns;
	private String cdata;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private List<Element> children;

	public Element(String name) {
		setName(name);
	}

	public Element(String name, String cdata) {
		this(name);
		this.cdata = cdata;
	}

	public Element(String name, String[] attNames, String[] attValues) {
		this(name);
		for (int i = 0; i < attNames.length; i++) {
			setAttribute(attNames[i], attValues[i]);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name.intern();
	}

	public String getXMLNS() {
		return xmlns;
	}

	public void setXMLNS(String xmlns) {
		this.xmlns = xmlns == null ? null : xmlns.intern();
	}

	public String getCData() {
		return cdata;
	}

	void appendCData(String text) {
		cdata = cdata == null ? text : cdata + text;
	}

	public String getAttributeStaticStr(String attName) {
		return "xmlns".equals(attName) ? xmlns : attributes.get(attName);
	}

	public void setAttribute(String attName, String value) {
		if ("xmlns".equals(attName)) {
			setXMLNS(value);
		} else if (value == null) {
			attributes.remove(attName);
		} else {
			attributes.put(attName.intern(), value);
		}
	}

	public void addAttribute(String attName, String value) {
		setAttribute(attName, value);
	}

	public void removeAttribute(String attName) {
		setAttribute(attName, null);
	}

	public List<Element> getChildren() {
		return children;
	}

	public Element getChild(String childName) {
		return findChild(el -> el.name.equals(childName));
	}

	public Element getChild(String childName, String childXmlns) {
		return findChild(el -> el.name.equals(childName) && childXmlns.equals(el.xmlns));
	}

	public Element findChild(Predicate<Element> predicate) {
		if (children != null) {
			for (Element child : children) {
				if (predicate.test(child)) {
					return child;
				}
			}
		}
		return null;
	}

	public List<Element> findChildren(Predicate<Element> predicate) {
		return mapChildren(predicate, Function.identity());
	}

	public <R> List<R> mapChildren(Predicate<Element> predicate, Function<Element, R> mapper) {
		if (children == null) {
			return null;
		}
		List<R> result = new ArrayList<>();
		for (Element child : children) {
			if (predicate.test(child)) {
				result.add(mapper.apply(child));
			}
		}
		return result;
	}

	public String getChildCData(Predicate<Element> predicate) {
		Element child = findChild(predicate);
		return child == null ? null : child.cdata;
	}

	public String getChildAttributeStaticStr(String childName, String attName) {
		Element child = getChild(childName);
		return child == null ? null : child.getAttributeStaticStr(attName);
	}

	/**
	 * path[0] names this element, each further entry a child of the one before.
	 */
	public Element findChildStaticStr(String[] path) {
		if (!name.equals(path[0])) {
			return null;
		}
		Element el = this;
		for (int i = 1; i < path.length && el != null; i++) {
			el = el.getChild(path[i]);
		}
		return el;
	}

	public String getCDataStaticStr(String[] path) {
		Element el = findChildStaticStr(path);
		return el == null ? null : el.cdata;
	}

	public List<Element> getChildrenStaticStr(String[] path) {
		Element el = findChildStaticStr(path);
		return el == null ? null : el.children;
	}

	public void addChild(Element child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	public void addChildren(List<Element> list) {
		list.forEach(this::addChild);
	}

	public void setChildren(List<Element> list) {
		children = list == null ? null : new ArrayList<>(list);
	}

	@Override
	public Element clone() {
		Element copy = new Element(name, cdata);
		copy.xmlns = xmlns;
		copy.attributes.putAll(attributes);
		if (children != null) {
			children.forEach(child -> copy.addChild(child.clone()));
		}
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		if (xmlns != null) {
			sb.append(" xmlns=\"").append(xmlns).append('"');
		}
		attributes.forEach((key, value) -> sb.append(' ').append(key).append("=\"").append(value).append('"'));
		if (cdata == null && children == null) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		if (cdata != null) {
			sb.append(cdata);
		}
		if (children != null) {
			children.forEach(sb::append);
		}
		return sb.append("</").append(name).append('>').toString();
	}
}
