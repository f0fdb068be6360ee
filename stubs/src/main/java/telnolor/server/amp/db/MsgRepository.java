// Stand-in for the host server's offline message store interface.
package telnolor.server.amp.db;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import telnolor.db.NonAuthUserRepository;
import telnolor.db.UserNotFoundException;
import telnolor.xml.Element;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.jid.JID;

public abstract class MsgRepository {

	public abstract Map<Enum, Long> getMessagesCount(JID to);

	public abstract List<Element> getMessagesList(JID to);

	public abstract Queue<Element> loadMessagesToJID(XMPPResourceConnection session, boolean delete,
													 OfflineMessagesProcessor proc) throws UserNotFoundException;

	public abstract Queue<Element> loadMessagesToJID(List<String> db_ids, XMPPResourceConnection session,
													 boolean delete, OfflineMessagesProcessor proc)
			throws UserNotFoundException;

	public abstract int deleteMessagesToJID(List<String> db_ids, XMPPResourceConnection session)
			throws UserNotFoundException;

	public abstract boolean storeMessage(JID from, JID to, Date expired, Element msg, NonAuthUserRepository userRepo)
			throws UserNotFoundException;

	/**
	 * Marks a loaded offline message with its id in the store.
	 */
	public interface OfflineMessagesProcessor {

		void stamp(Element msg, String id);
	}
}
