// Stand-in for the host server's user session: unbound until a resource is bound to it.
package telnolor.xmpp;

import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class XMPPResourceConnection {

	private JID jid;

	public void bind(JID jid) {
		this.jid = jid;
	}

	public JID getJID() throws NotAuthorizedException {
		if (jid == null) {
			throw new NotAuthorizedException("Session is not bound");
		}
		return jid;
	}

	public BareJID getBareJID() throws NotAuthorizedException {
		return getJID().getBareJID();
	}

	public String getResource() {
		return jid == null ? null : jid.getResource();
	}

	public boolean isServerSession() {
		return false;
	}
}
