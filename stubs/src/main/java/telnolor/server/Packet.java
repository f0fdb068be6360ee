// Stand-in for the host server's stanza wrapper.
package telnolor.server;

import telnolor.xml.Element;
import telnolor.xml.XMLUtils;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.JID;

public class Packet {

	private final Element element;

	protected Packet(Element element) {
		this.element = element;
	}

	public static Packet packetInstance(Element element) {
		return new Packet(element);
	}

	public static String elemToString(Element element) {
		return element.toString();
	}

	public Element getElement() {
		return element;
	}

	public String getElemName() {
		return element.getName();
	}

	public JID getStanzaFrom() {
		return JID.jidInstanceNS(element.getAttributeStaticStr("from"));
	}

	public JID getStanzaTo() {
		return JID.jidInstanceNS(element.getAttributeStaticStr("to"));
	}

	/**
	 * Null when the stanza has no type or one that is not known.
	 */
	public StanzaType getType() {
		try {
			return StanzaType.valueOf(element.getAttributeStaticStr("type"));
		} catch (RuntimeException e) {
			return null;
		}
	}

	public Element getElemChild(String name, String xmlns) {
		return element.getChild(name, xmlns);
	}

	/**
	 * A result iq back to the sender with the same id, holding the child (levels is not used).
	 */
	public Packet okResult(Element child, int levels) {
		Element reply = reply("result");
		if (child != null) {
			reply.addChild(child);
		}
		return new Packet(reply);
	}

	public Packet errorResult(Authorization condition, String text) {
		Element reply = reply("error");
		if (element.getChildren() != null) {
			reply.addChildren(element.clone().getChildren());
		}
		Element error = new Element("error", new String[]{"type"}, new String[]{condition.getErrorType()});
		error.addChild(new Element(condition.getCondition(), new String[]{"xmlns"},
								   new String[]{"urn:ietf:params:xml:ns:xmpp-stanzas"}));
		if (text != null) {
			Element textEl = new Element("text", XMLUtils.escape(text));
			textEl.setXMLNS("urn:ietf:params:xml:ns:xmpp-stanzas");
			error.addChild(textEl);
		}
		reply.addChild(error);
		return new Packet(reply);
	}

	private Element reply(String type) {
		Element reply = new Element(element.getName());
		reply.setXMLNS(element.getXMLNS());
		reply.setAttribute("type", type);
		reply.setAttribute("id", element.getAttributeStaticStr("id"));
		reply.setAttribute("from", element.getAttributeStaticStr("to"));
		reply.setAttribute("to", element.getAttributeStaticStr("from"));
		return reply;
	}

	@Override
	public String toString() {
		return element.toString();
	}
}
