// Stand-in for the host server's XEP-0059 result set management: reads a <set/> request and
// writes the page's first, last and count.
package telnolor.xmpp.rsm;

import telnolor.xml.Element;

public class RSM {

	public static final String XMLNS = "http://jabber.org/protocol/rsm";

	private int max = 100;
	private String after;
	private String before;
	private Integer index;
	private Integer count;
	private String first;
	private String last;

	public static RSM parseRootElement(Element parent) {
		return new RSM().fromElement(parent);
	}

	/**
	 * An empty before element is kept as "", a request for the last page.
	 */
	public RSM fromElement(Element parent) {
		Element set = parent.getChild("set", XMLNS);
		if (set != null) {
			String maxStr = set.getChildCData(el -> el.getName() == "max");
			if (maxStr != null) {
				max = Integer.parseInt(maxStr.trim());
			}
			after = set.getChildCData(el -> el.getName() == "after");
			Element beforeEl = set.getChild("before");
			if (beforeEl != null) {
				before = beforeEl.getCData() == null ? "" : beforeEl.getCData();
			}
			String indexStr = set.getChildCData(el -> el.getName() == "index");
			if (indexStr != null) {
				index = Integer.parseInt(indexStr.trim());
			}
		}
		return this;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public String getAfter() {
		return after;
	}

	public String getBefore() {
		return before;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public void setResults(Integer count, String first, String last) {
		this.count = count;
		this.first = first;
		this.last = last;
	}

	public Element toElement() {
		Element set = new Element("set", new String[]{"xmlns"}, new String[]{XMLNS});
		if (first != null) {
			Element firstEl = new Element("first", first);
			if (index != null) {
				firstEl.setAttribute("index", String.valueOf(index));
			}
			set.addChild(firstEl);
		}
		if (last != null) {
			set.addChild(new Element("last", last));
		}
		if (count != null) {
			set.addChild(new Element("count", String.valueOf(count)));
		}
		return set;
	}
}
