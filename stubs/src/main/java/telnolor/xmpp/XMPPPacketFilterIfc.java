// Stand-in for the host server's interface of processors that filter a packet's results.
package telnolor.xmpp;

import java.util.Queue;

import telnolor.db.NonAuthUserRepository;
import telnolor.server.Packet;

public interface XMPPPacketFilterIfc {

	void filter(Packet packet, XMPPResourceConnection session, NonAuthUserRepository repo, Queue<Packet> results);
}
