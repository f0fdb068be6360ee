// Stand-in for the host server's element criteria: an element of a name (and namespace), each
// added criteria matching some child of it.
package telnolor.criteria;

import java.util.ArrayList;
import java.util.List;

import telnolor.xml.Element;

public class ElementCriteria implements Criteria {

	private final String name;
	private final String xmlns;
	private final List<Criteria> children = new ArrayList<>();

	private ElementCriteria(String name, String xmlns) {
		this.name = name;
		this.xmlns = xmlns;
	}

	public static ElementCriteria name(String name) {
		return new ElementCriteria(name, null);
	}

	public static ElementCriteria name(String name, String xmlns) {
		return new ElementCriteria(name, xmlns);
	}

	@Override
	public Criteria add(Criteria criteria) {
		children.add(criteria);
		return this;
	}

	@Override
	public boolean match(Element element) {
		if (!name.equals(element.getName()) || (xmlns != null && !xmlns.equals(element.getXMLNS()))) {
			return false;
		}
		for (Criteria child : children) {
			if (element.findChild(child::match) == null) {
				return false;
			}
		}
		return true;
	}
}
