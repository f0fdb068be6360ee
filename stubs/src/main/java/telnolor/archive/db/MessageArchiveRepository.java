// Stand-in for the message-archiving module's repository interface.
package telnolor.archive.db;

import java.util.Date;
import java.util.Set;

import telnolor.archive.QueryCriteria;
import telnolor.db.DataSource;
import telnolor.db.TelnolorDBException;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public interface MessageArchiveRepository<Q extends QueryCriteria, DS extends DataSource> {

	void archiveMessage(BareJID owner, JID buddy, Date timestamp, Element msg, String stableId, Set<String> tags);

	void queryCollections(Q query, CollectionHandler<Q, Collection> collectionHandler) throws TelnolorDBException;

	void queryItems(Q query, ItemHandler<Q, Item> itemHandler) throws TelnolorDBException;

	Q newQuery();

	void setDataSource(DS dataSource);

	enum Direction {
		incoming((short) 1, "from"),
		outgoing((short) 0, "to");

		private final short value;
		private final String elementName;

		Direction(short value, String elementName) {
			this.value = value;
			this.elementName = elementName;
		}

		/**
		 * Outgoing when the sender is the owner, else incoming.
		 */
		public static Direction getDirection(BareJID owner, BareJID from) {
			return owner.equals(from) ? outgoing : incoming;
		}

		public static Direction getDirection(String elementName) {
			return incoming.elementName.equals(elementName) ? incoming : outgoing;
		}

		public short getValue() {
			return value;
		}

		public String toElementName() {
			return elementName;
		}
	}

	interface Item {

		String getId();

		Element getMessage();

		Date getTimestamp();

		Direction getDirection();

		String getWith();
	}

	interface Collection {

		Date getStartTs();

		String getWith();

		void addAdditionalData(Element collectionElem);
	}

	interface CollectionHandler<Q extends QueryCriteria, C extends Collection> {

		void collectionFound(Q query, C collection);
	}

	interface ItemHandler<Q extends QueryCriteria, I extends Item> {

		void itemFound(Q query, I item);
	}
}
