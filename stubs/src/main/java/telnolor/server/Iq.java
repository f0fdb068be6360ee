// Stand-in for the host server's iq stanza.
package telnolor.server;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class Iq extends Packet {

	public static final String[] IQ_BIND_PATH = {"iq", "bind"};

	public Iq(Element element, JID from, JID to) {
		super(element);
		element.setAttribute("from", from.toString());
		element.setAttribute("to", to.toString());
	}
}
