/*
 * Stores offline messages as unified archive entries, then counts, lists, loads, deletes or
 * unmarks them through stored procedures whose call strings can be configured. setDataSource
 * prepares each procedure, keyed by its own call string. Each later call fetches the statement per
 * user and uses it while holding a lock on it, because the statement may be shared. storeMessage
 * enforces the per-user limit, flags the message, uses matchers to decide whether it also stays in
 * the archive, and hands it to the component with a random stable id. Loading may be followed by
 * removal, which unmarks rather than deletes when the user has auto-archiving on.
 */
package telnolor.archive.unified.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.archive.processors.MessageArchivePlugin;
import telnolor.archive.unified.Schema;
import telnolor.archive.unified.UnifiedArchiveComponent;
import telnolor.db.DataRepository;
import telnolor.db.NonAuthUserRepository;
import telnolor.db.Repository;
import telnolor.db.UserNotFoundException;
import telnolor.db.util.RepositoryVersionAware;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.server.Packet;
import telnolor.server.amp.db.JDBCMsgRepository;
import telnolor.server.amp.db.MsgRepository;
import telnolor.xml.Element;
import telnolor.xmpp.ElementMatcher;
import telnolor.xmpp.NotAuthorizedException;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Offline message store that writes messages into the unified archive, marked with telnolor-offline,
 * instead of a separate table.
 */
@Repository.SchemaId(id = Schema.UA_SCHEMA_ID, name = Schema.UA_SCHEMA_NAME)
public class JDBCFlexibleOfflineMessageRetrievalRepository
		extends JDBCMsgRepository
		implements RepositoryVersionAware {

	private static final Logger LOG = Logger.getLogger(JDBCFlexibleOfflineMessageRetrievalRepository.class
																	   .getCanonicalName());
	/**
	 * Defaults for the five procedure calls; the first parameter is always the user's bare JID,
	 * and the two-parameter calls take a comma-separated id list second.
	 */
	private static final String DEFAULT_GET_MESSAGES_COUNT_QUERY = "{ call Tig_UA_FOR_GetMessagesCount(?) }";
	private static final String DEFAULT_GET_MESSAGES_LIST_QUERY = "{ call Tig_UA_FOR_GetMessagesList(?) }";
	private static final String DEFAULT_GET_MESSAGES_QUERY = "{ call Tig_UA_FOR_GetMessages(?,?) }";
	private static final String DEFAULT_DELETE_MESSAGES_QUERY = "{ call Tig_UA_FOR_RemoveMessages(?,?) }";
	private static final String DEFAULT_UNMARK_OFFLINE_MESSAGES_QUERY = "{ call Tig_UA_FOR_UnmarkOfflineMessages(?,?) }";
	/**
	 * Shared formatter for delay stamps; SimpleDateFormat is not thread-safe, so storeMessage
	 * locks it while parsing.
	 */
	private final SimpleDateFormat dateFormat;
	/**
	 * Each configured query string is also the key of its prepared statement, so setDataSource
	 * must see the final values.
	 */
	@ConfigField(desc = "Delete offline messages query", alias = "delete-messages-query")
	private String DELETE_MESSAGES_QUERY = DEFAULT_DELETE_MESSAGES_QUERY;
	@ConfigField(desc = "Get offline messages count query", alias = "get-messages-count-query")
	private String GET_MESSAGES_COUNT_QUERY = DEFAULT_GET_MESSAGES_COUNT_QUERY;
	@ConfigField(desc = "Get offline messages list query", alias = "get-messages-list-query")
	private String GET_MESSAGES_LIST_QUERY = DEFAULT_GET_MESSAGES_LIST_QUERY;
	@ConfigField(desc = "Get offline messages query", alias = "get-messages-query")
	private String GET_MESSAGES_QUERY = DEFAULT_GET_MESSAGES_QUERY;
	@ConfigField(desc = "Unmark offline messages query", alias = "unmark-offline-messages-query")
	private String UNMARK_OFFLINE_MESSAGES_QUERY = DEFAULT_UNMARK_OFFLINE_MESSAGES_QUERY;
	/**
	 * Checked in order, and the first matcher that fits decides through getValue whether the
	 * message stays archived; by default MAM result messages are checked before messages with a
	 * body.
	 */
	@ConfigField(desc = "Matchers selecting messages that will be archived", alias = "msg-archive-paths")
	private ElementMatcher[] archivingMatchers = new ElementMatcher[]{
			new ElementMatcher(new String[]{"message", "result"}, "urn:xmpp:mam:1", false),
			new ElementMatcher(new String[]{"message", "body"}, null, true)
	};
	@Inject
	private MessageArchivePlugin messageArchivePlugin;
	@Inject
	private UnifiedArchiveComponent unifiedArchiveComponent;

	public JDBCFlexibleOfflineMessageRetrievalRepository() {
		super();
		// Reads stamps with milliseconds and a literal Z as UTC.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void setDataSource(DataRepository data_repo) {
		// If any statement fails to prepare, data_repo stays unset and the failure surfaces as a
		// RuntimeException.
		try {
			data_repo.initPreparedStatement(GET_MESSAGES_COUNT_QUERY, GET_MESSAGES_COUNT_QUERY);
			data_repo.initPreparedStatement(GET_MESSAGES_LIST_QUERY, GET_MESSAGES_LIST_QUERY);
			data_repo.initPreparedStatement(GET_MESSAGES_QUERY, GET_MESSAGES_QUERY);
			data_repo.initPreparedStatement(DELETE_MESSAGES_QUERY, DELETE_MESSAGES_QUERY);
			data_repo.initPreparedStatement(UNMARK_OFFLINE_MESSAGES_QUERY, UNMARK_OFFLINE_MESSAGES_QUERY);
			this.data_repo = data_repo;
		} catch (SQLException ex) {
			throw new RuntimeException("Could not initialize repository", ex);
		}
	}

	/**
	 * Builds a map from message type to count out of rows of item type code and count; returns
	 * null on SQL failure, which storeMessage treats as the limit not being reached.
	 */
	@Override
	public Map<Enum, Long> getMessagesCount(JID to) {
		try {
			ResultSet rs = null;
			PreparedStatement st = data_repo.getPreparedStatement(to.getBareJID(), GET_MESSAGES_COUNT_QUERY);

			Map<Enum, Long> result = new HashMap<Enum, Long>();

			synchronized (st) {
				try {
					st.setString(1, to.getBareJID().toString());

					rs = st.executeQuery();
					while (rs.next()) {
						// The code becomes its ItemType name, then a MSG_TYPES key; for example
						// code 0x01 gives chat and so MSG_TYPES.message. Unknown codes fall to
						// none, and when rows share a key the last count wins.
						String type = typeName(rs.getShort(1));
						Long count = rs.getLong(2);
						result.put(MSG_TYPES.getFromString(type), count);
					}
				} finally {
					// The statement argument is null, so only the result set is released here.
					data_repo.release(null, rs);
				}
			}

			return result;

		} catch (SQLException ex) {
			LOG.log(Level.SEVERE, "could not retrieve count of messages for user " + to, ex);
			return null;
		}
	}

	@Override
	public List<Element> getMessagesList(JID to) {
		List<Element> list = new LinkedList<Element>();

		try {
			ResultSet rs = null;
			PreparedStatement st = data_repo.getPreparedStatement(to.getBareJID(), GET_MESSAGES_LIST_QUERY);

			synchronized (st) {
				try {
					st.setString(1, to.getBareJID().toString());

					rs = st.executeQuery();
					while (rs.next()) {
						String nodeBase = rs.getString(1);
						String nodeSuffix = rs.getString(2);
						String node = rs.getString(3);
						MSG_TYPES mt = MSG_TYPES.getFromString(typeName(rs.getShort(4)));

						if (node != null && mt != MSG_TYPES.none && nodeBase != null) {
							list.add(new Element("item", new String[]{"jid", "node", "type", "name"},
												 new String[]{to.getBareJID().toString(), node, mt.name(),
															  nodeSuffix != null ? nodeBase + "/" + nodeSuffix : nodeBase}));
						}
					}
				} finally {
					data_repo.release(null, rs);
				}
			}

		} catch (SQLException ex) {
			LOG.log(Level.SEVERE, "could not retrieve count of messages for user " + to, ex);
		}

		return list;
	}

	/**
	 * Loads all offline messages by passing a null id list.
	 */
	@Override
	public Queue<Element> loadMessagesToJID(XMPPResourceConnection session, boolean delete,
											MsgRepository.OfflineMessagesProcessor proc) throws UserNotFoundException {
		return loadMessagesToJID(null, session, delete, proc);
	}

	/**
	 * Fetches the messages for the session's bare JID, limited to db_ids when any are given, and
	 * parses them with parseLoadedMessages and proc. With delete set, the same ids are removed or
	 * unmarked afterwards; a loading failure skips that step. On failure the messages gathered so
	 * far are returned, or null if authorization failed before the queue existed.
	 */
	@Override
	public Queue<Element> loadMessagesToJID(List<String> db_ids, XMPPResourceConnection session, boolean delete,
											MsgRepository.OfflineMessagesProcessor proc) throws UserNotFoundException {
		Queue<Element> results = null;
		BareJID jid = null;

		try {
			ResultSet rs = null;

			jid = session.getBareJID();
			results = new LinkedList<Element>();
			String idsStr = convertIdsToString(db_ids);
			final PreparedStatement st = data_repo.getPreparedStatement(jid, GET_MESSAGES_QUERY);

			synchronized (st) {
				try {
					st.setString(1, jid.toString());
					st.setString(2, idsStr);
					rs = st.executeQuery();
					results.addAll(parseLoadedMessages(proc, rs));
				} finally {
					data_repo.release(null, rs);
				}
			}

			if (delete) {
				deleteMessagesToJID(db_ids, session);
			}

		} catch (SQLException sqlEx) {
			LOG.log(Level.WARNING, "Problem getting offline messages for user: " + jid, sqlEx);
		} catch (NotAuthorizedException ex) {
			LOG.log(Level.WARNING, "Session not authorized yet!", ex);
		}

		return results;
	}

	/**
	 * Returns the update count, or 0 when the session is not authorized or SQL fails.
	 */
	@Override
	public int deleteMessagesToJID(List<String> db_ids, XMPPResourceConnection session) throws UserNotFoundException {
		int count = 0;
		BareJID jid = null;

		try {
			jid = session.getBareJID();

			// Users with auto-archiving keep their messages in the archive with the offline mark
			// removed; for other users they are deleted.
			String query = isAutoArchivingEnabled(session) ? UNMARK_OFFLINE_MESSAGES_QUERY : DELETE_MESSAGES_QUERY;

			String idsStr = convertIdsToString(db_ids);
			final PreparedStatement st = data_repo.getPreparedStatement(jid, query);

			synchronized (st) {
				st.setString(1, jid.toString());
				st.setString(2, idsStr);
				count += st.executeUpdate();
			}
		} catch (SQLException sqlEx) {
			LOG.log(Level.WARNING, "Problem getting offline messages for user: " + jid, sqlEx);
		} catch (NotAuthorizedException ex) {
			LOG.log(Level.WARNING, "Session not authorized yet!", ex);
		}

		return count;

	}

	/**
	 * Returns false without storing when the user's chat count has reached a nonzero limit; e.g. a
	 * limit of 100 with 100 counted rejects the message, and a limit of 0 skips the check.
	 */
	@Override
	public boolean storeMessage(JID from, JID to, Date expired, Element msg, NonAuthUserRepository userRepo)
			throws UserNotFoundException {
		long msgsStoreLimit = this.getMsgsStoreLimit(to.getBareJID(), userRepo);

		if (msgsStoreLimit != 0) {
			Map<Enum, Long> authRepoMessages = this.getMessagesCount(to);

			if ((authRepoMessages != null) && authRepoMessages.containsKey(MSG_TYPES.message) &&
					(authRepoMessages.get(MSG_TYPES.message) >= msgsStoreLimit)) {
				if (LOG.isLoggable(Level.FINEST)) {
					LOG.log(Level.FINEST, "Message store limit ({0}) exceeded for message: {1}",
							new Object[]{msgsStoreLimit, Packet.elemToString(msg)});
				}
				return false;
			}
		}

		// Adds the mark to msg itself, so the caller's element is changed.
		msg.addAttribute("telnolor-offline", "true");
		boolean isArchivedMsg = false;
		try {
			// If no matcher fits, or matching throws, the message is marked offline-only.
			for (ElementMatcher am : archivingMatchers) {
				if (am.matches(Packet.packetInstance(msg))) {
					isArchivedMsg = am.getValue();
					break;
				}
			}
		} catch (Throwable e) {

		}
		if (!isArchivedMsg) {
			msg.addAttribute("telnolor-offline-only", "true");
		}
		// Uses the delay stamp when it parses and the current time otherwise; a stamp without
		// milliseconds does not fit the pattern and also falls back to now.
		String delayStr = msg.getChildAttributeStaticStr("delay", "stamp");
		Date msgTimestamp = null;
		if (delayStr != null) {
			synchronized (dateFormat) {
				try {
					msgTimestamp = dateFormat.parse(delayStr);
				} catch (ParseException ex) {
					LOG.log(Level.FINEST, "Failed to parse delay stamp = " + delayStr);
				}
			}
		}

		if (msgTimestamp == null) {
			msgTimestamp = new Date();
		}

		// A random UUID is used as the stable id, and item types are passed as null.
		unifiedArchiveComponent.archiveMessage(to.getBareJID(), from, msgTimestamp, msg,
											   UUID.randomUUID().toString(), null);

		return true;
	}

	/**
	 * Joins ids with commas, e.g. [a, b, c] gives a,b,c; null or empty input gives null, which is
	 * bound as the procedure's second parameter.
	 */
	protected String convertIdsToString(List<String> db_ids) {
		String ids = null;
		if (db_ids != null && !db_ids.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String string : db_ids) {
				if (sb.length() != 0) {
					sb.append(",");
				}
				sb.append(string);
			}
			ids = sb.toString();
		}
		return ids;
	}

	/**
	 * The name of an item_type code that the procedures return; null for an unknown code.
	 */
	private static String typeName(short itemType) {
		return Optional.ofNullable(UnifiedArchiveRepository.ItemType.from(itemType))
				.map(UnifiedArchiveRepository.ItemType::getStringValue)
				.orElse(null);
	}

	/**
	 * Auto-archiving counts as off while the session is not yet authorized.
	 */
	private boolean isAutoArchivingEnabled(XMPPResourceConnection session) {
		try {
			return messageArchivePlugin.getSettings(session.getBareJID(), session).isAutoArchivingEnabled();
		} catch (NotAuthorizedException e) {
			return false;
		}
	}

	public enum MSG_TYPES {
		none(null),
		message("chat"),
		groupchat("groupchat"),
		presence("presence"),
		jingle("jingle"),
		call("call"),
		login("login"),
		logout("logout");

		private final String value;

		/**
		 * Maps only chat, groupchat, presence, call and jingle; null and any other name, login and
		 * logout included, give none.
		 */
		public static MSG_TYPES getFromString(String str) {
			if (str == null) {
				return none;
			}

			switch (str) {
				case "chat":
					return message;
				case "groupchat":
					return groupchat;
				case "presence":
					return presence;
				case "call":
					return call;
				case "jingle":
					return jingle;
				default:
					return none;
			}
		}

		private MSG_TYPES(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}
}
