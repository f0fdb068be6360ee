// Stand-in for the host server's virtual host manager.
package telnolor.vhosts;

import java.util.List;

import telnolor.xmpp.jid.JID;

public interface VHostManagerIfc {

	List<JID> getAllVHosts();

	/**
	 * Null when the domain is not a local virtual host.
	 */
	VHostItem getVHostItem(String domain);
}
