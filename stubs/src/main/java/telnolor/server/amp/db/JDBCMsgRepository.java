// Stand-in for the host server's JDBC offline message store base: the data source, the store
// limit setting and the reading of loaded messages.
package telnolor.server.amp.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Queue;

import telnolor.db.DataRepository;
import telnolor.db.NonAuthUserRepository;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SingletonFactory;
import telnolor.xmpp.jid.BareJID;

public abstract class JDBCMsgRepository extends MsgRepository {

	protected DataRepository data_repo;
	@ConfigField(desc = "Offline messages kept for a user at most; 0 for no limit", alias = "store-limit")
	private long storeLimit = 100;

	public abstract void setDataSource(DataRepository data_repo);

	protected long getMsgsStoreLimit(BareJID to, NonAuthUserRepository userRepo) {
		return storeLimit;
	}

	/**
	 * Parses the message in column 1 of each row and stamps it with the id in column 2.
	 */
	protected Queue<Element> parseLoadedMessages(OfflineMessagesProcessor proc, ResultSet rs) throws SQLException {
		Queue<Element> result = new LinkedList<>();
		while (rs.next()) {
			String msg = rs.getString(1);
			DomBuilderHandler handler = new DomBuilderHandler();
			SingletonFactory.getParserInstance().parse(handler, msg.toCharArray(), 0, msg.length());
			Element el = handler.getParsedElements().poll();
			proc.stamp(el, rs.getString(2));
			result.add(el);
		}
		return result;
	}
}
