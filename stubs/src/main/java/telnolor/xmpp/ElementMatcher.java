// Stand-in for the host server's element matcher: matches a packet holding an element at a path
// (path[0] the root) in a namespace (any when null), and carries a value for the match.
package telnolor.xmpp;

import telnolor.server.Packet;
import telnolor.xml.Element;

public class ElementMatcher {

	private final String[] path;
	private final String xmlns;
	private final boolean value;

	public ElementMatcher(String[] path, String xmlns, boolean value) {
		this.path = path;
		this.xmlns = xmlns;
		this.value = value;
	}

	public boolean matches(Packet packet) {
		Element el = packet.getElement().findChildStaticStr(path);
		return el != null && (xmlns == null || xmlns.equals(el.getXMLNS()));
	}

	public boolean getValue() {
		return value;
	}
}
