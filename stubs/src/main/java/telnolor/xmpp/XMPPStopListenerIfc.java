// Stand-in for the host server's interface of processors told when a session stops.
package telnolor.xmpp;

import java.util.Map;
import java.util.Queue;

import telnolor.server.Packet;

public interface XMPPStopListenerIfc {

	void stopped(XMPPResourceConnection session, Queue<Packet> results, Map<String, Object> settings);
}
