// Stand-in for the host server's element criteria.
package telnolor.criteria;

import telnolor.xml.Element;

public interface Criteria {

	boolean match(Element element);

	Criteria add(Criteria criteria);
}
