// Stand-in for the host server's full JID: a bare JID with an optional resource.
package telnolor.xmpp.jid;

import java.util.Objects;

public class JID {

	private final BareJID bareJID;
	private final String resource;

	private JID(BareJID bareJID, String resource) {
		this.bareJID = bareJID;
		this.resource = resource;
	}

	public static JID jidInstanceNS(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		return new JID(BareJID.bareJIDInstanceNS(jid), slash < 0 ? null : jid.substring(slash + 1));
	}

	public static JID jidInstanceNS(BareJID jid) {
		return new JID(jid, null);
	}

	public static JID jidInstanceNS(String localpart, String domain, String resource) {
		return new JID(new BareJID(localpart, domain), resource);
	}

	public BareJID getBareJID() {
		return bareJID;
	}

	public String getLocalpart() {
		return bareJID.getLocalpart();
	}

	public String getDomain() {
		return bareJID.getDomain();
	}

	public String getResource() {
		return resource;
	}

	@Override
	public String toString() {
		return resource == null ? bareJID.toString() : bareJID + "/" + resource;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof JID && bareJID.equals(((JID) o).bareJID) && Objects.equals(resource, ((JID) o).resource);
	}

	@Override
	public int hashCode() {
		return Objects.hash(bareJID, resource);
	}
}
