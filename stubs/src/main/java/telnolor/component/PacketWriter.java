// Stand-in for the host server's interface through which a component sends a stanza.
package telnolor.component;

import telnolor.server.Packet;

public interface PacketWriter {

	void write(Packet packet);
}
