/*
 * Repository contract for the unified archive. Besides the message archive queries, it streams
 * recent items filtered by Type and CallCondition sets, and file items matching a FileQuery, both
 * paged by RSM. Nested types describe file metadata, query filters and the item type codes stored
 * with entries.
 */
package telnolor.archive.unified.db;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

import telnolor.archive.db.MessageArchiveRepository;
import telnolor.archive.unified.QueryCriteria;
import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DataSource;
import telnolor.db.TelnolorDBException;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.rsm.RSM;

public interface UnifiedArchiveRepository<DS extends DataSource>
		extends MessageArchiveRepository<QueryCriteria, DS> {

	Stream<? extends Item> queryRecents(BareJID jid, Date start, Date end, Set<Type> itemTypes,
										Set<CallCondition> callConditions, RSM rsm) throws TelnolorDBException;

	Stream<? extends FileItem> queryFiles(FileQuery query, RSM rsm) throws RepositoryException;

	interface FileMetadata {

		String getURL();

		String getMediaType();

		String getDescription();

		String getName();

		Long getSize();

	}

	interface FileItem
			extends FileMetadata {

		String getId();

		BareJID getOwner();

		BareJID getBuddy();

		Date getTimestamp();

	}

	interface FileQuery {

		BareJID getDomain();

		BareJID getOwner();

		BareJID getBuddy();

		Date getAfter();

		Date getBefore();

		String getContains();

		String getMediaType();

		Long getSmallerThan();

		Long getBiggerThan();

	}

	/**
	 * Categories for queryRecents, separate from ItemType.
	 */
	enum Type {
		chat,
		call,
		groupchat
	}

	enum CallCondition {
		success,
		missed,
		canceled;
	}

	/**
	 * Each type has a string name used in XML attributes and a short code; for example
	 * from((short) 0x84) gives call, and from("any") gives null.
	 */
	enum ItemType {
		message("message", (short) 0x0),
		chat("chat", (short) 0x01),
		groupchat("groupchat", (short) 0x02),
		presence("presence", (short) 0x0a),
		login("login", (short) 0x80),
		logout("logout", (short) 0x81),
		call("call", (short) 0x84),
		;
		private final String stringValue;
		private final short shortValue;

		ItemType(String stringValue, short shortValue) {
			this.stringValue = stringValue;
			this.shortValue = shortValue;
		}

		/**
		 * The message types; queries for other types are labelled as events.
		 */
		public final static EnumSet<ItemType> MESSAGE_TYPES = EnumSet.of(message, chat, groupchat);


		public short getShortValue() {
			return shortValue;
		}

		public String getStringValue() {
			return stringValue;
		}

		/**
		 * Returns null for unlisted codes, so callers such as typeName must handle null.
		 */
		public static ItemType from(short value) {
			switch (value) {
				case 0x00:
					return message;
				case 0x01:
					return chat;
				case 0x02:
					return groupchat;
				case 0x0a:
					return presence;
				case (short) 0x80:
					return login;
				case (short) 0x81:
					return logout;
				case (short) 0x84:
					return call;
				default:
					return null;
			}
		}

		/**
		 * Matches exact lower-case names only; a null value throws, as any switch on a null string
		 * does.
		 */
		public static ItemType from(String value) {
			switch (value) {
				case "message":
					return message;
				case "chat":
					return chat;
				case "groupchat":
					return groupchat;
				case "presence":
					return presence;
				case "login":
					return login;
				case "logout":
					return logout;
				case "call":
					return call;
				default:
					return null;
			}

		}

	}

	/**
	 * Archive item that adds its ItemType and call fields; UAItemHandler reads getItemType to tag
	 * result elements.
	 */
	public interface Item
			extends MessageArchiveRepository.Item {

		ItemType getItemType();

		Long getDuration();

		String getCondition();
	}
}
