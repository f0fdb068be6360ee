/*
 * Archives XMPP stanzas in a JDBC database through stored-procedure calls and queries them back,
 * extending the generic message-archive repository with item types, offline flags, Jingle call
 * details and shared-file metadata. The constructor points the inherited query fields at this
 * schema's procedures, and initPreparedStatements registers the extra ones, each keyed by its own
 * SQL string, so later getPreparedStatement calls must pass the same string. archiveMessage strips
 * internal marker attributes, writes offline and Jingle detail rows, then the item, then one
 * metadata row per shared file. Query methods run a count first and then page with the RSM max and
 * index. Every parameter binding and execution here sits in a synchronized block on the statement,
 * so one caller's parameters are not overwritten by another before execution.
 */
package telnolor.archive.unified.db;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import telnolor.archive.FasteningCollation;
import telnolor.archive.db.JDBCMessageArchiveRepository;
import telnolor.archive.db.MessageArchiveRepository;
import telnolor.archive.unified.QueryCriteria;
import telnolor.archive.unified.Schema;
import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DataRepository;
import telnolor.db.Repository;
import telnolor.db.TelnolorDBException;
import telnolor.db.util.RepositoryVersionAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.util.Algorithms;
import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SimpleParser;
import telnolor.xml.SingletonFactory;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;
import telnolor.xmpp.rsm.RSM;

/**
 * The pattern accepts any URI that starts with jdbc:, then a driver name with no colon in it, then
 * another colon.
 */
@Repository.Meta(supportedUris = { "jdbc:[^:]+:.*" })
@Repository.SchemaId(id = Schema.UA_SCHEMA_ID, name = Schema.UA_SCHEMA_NAME)
public class JDBCUnifiedArchiveRepository
		extends JDBCMessageArchiveRepository<QueryCriteria>
		implements UnifiedArchiveRepository<DataRepository>, RepositoryVersionAware {

	// Shared by the config alias of groupByType below.
	private static final String GROUP_BY_TYPE_ALIAS = "group-by-chat-type";
	protected static final String OFFLINE_STORE_KEY = "offline-store";
	private static final Logger LOG = Logger.getLogger(JDBCUnifiedArchiveRepository.class.getCanonicalName());
	// The placeholder count of each call must equal the parameters bound by the base class plus
	// setQueryParams here; a mismatch fails only when the statement runs.
	private static final String GET_ITEMS_PROC = "{ call Tig_UA_GetItems(?,?,?,?,?,?,?,?,?,?,?) }";
	private static final String GET_ITEMS_COUNT_PROC = "{ call Tig_UA_GetItemsCount(?,?,?,?,?,?,?,?,?) }";
	private static final String GET_ITEM_POSITION_PROC = "{ call Tig_UA_GetItemPosition(?,?,?,?,?,?,?,?,?,?) }";
	private static final String GET_COLLECTIONS_PROC = "{ call Tig_UA_GetCollections(?,?,?,?,?,?,?,?,?,?,?) }";
	private static final String GET_COLLECTIONS_COUNT_PROC = "{ call Tig_UA_GetCollectionsCount(?,?,?,?,?,?,?,?,?) }";
	private static final String ADD_ITEM_PROC = "{ call Tig_UA_AddItem(?,?,?,?,?,?,?,?,?,?) }";
	// Eleven placeholders: owner, start, end, three type flags, three call-condition flags, max
	// and offset; the count call below takes the first nine.
	private static final String QUERY_RECENT_PROC = "{ call Tig_UA_QueryRecent(?,?,?,?,?,?,?,?,?,?,?) }";
	private static final String QUERY_RECENT_COUNT_PROC = "{ call Tig_UA_QueryRecentCount(?,?,?,?,?,?,?,?,?) }";

	// Configurable; the string is also the key given to initPreparedStatement, so an override
	// changes the SQL and its lookup key together.
	@ConfigField(desc = "Query to add additional details for offline messages", alias = "add-item-offline-query")
	private String ADD_ITEM_OFFLINE = "{ call Tig_UA_FOR_AddItemOffline(?,?,?) }";

	@ConfigField(desc = "Query to add additional details for jingle entries", alias = "add-item-jingle-query")
	private String ADD_ITEM_JINGLE = "{ call Tig_UA_AddItemJingle(?,?,?,?,?,?,?) }";

	@ConfigField(desc = "Query to add metadata of transferred files", alias = "add-item-file-metadata-query")
	private String ADD_ITEM_FILE_METADATA = "{ call Tig_UA_FileMetadata_AddItem(?,?,?,?,?,?,?,?) }";

	// Eleven placeholders: the nine bound by setFileQueryParams, then max and index. The offset
	// call below takes the nine plus an item id.
	@ConfigField(desc = "Query to retrieve metadata of transferred files", alias = "get-files-metadata-query")
	private String QUERY_FILE_METADATA = "{ call Tig_UA_FileMetadata_QueryItems(?,?,?,?,?,?,?,?,?,?,?) }";

	@ConfigField(desc = "Query to find offset of metadata of transferred files", alias = "get-files-metadata-offset-query")
	private String QUERY_FILE_METADATA_OFFSET = "{ call Tig_UA_FileMetadata_QueryItemsCount(?,?,?,?,?,?,?,?,?,?) }";

	// Copied into every criteria by queryCollections, so it overrides whatever the caller set.
	@ConfigField(desc = "Group collections by stanza type", alias = GROUP_BY_TYPE_ALIAS)
	private boolean groupByType = false;

	// Overwriting the base class's query fields makes its generic query, count and paging code run
	// against this schema's procedures.
	public JDBCUnifiedArchiveRepository() {
		GET_MESSAGES_QUERY = GET_ITEMS_PROC;
		GET_MESSAGES_COUNT_QUERY = GET_ITEMS_COUNT_PROC;
		GET_MESSAGE_POSITION_QUERY = GET_ITEM_POSITION_PROC;
		GET_COLLECTIONS_QUERY = GET_COLLECTIONS_PROC;
		GET_COLLECTIONS_COUNT_QUERY = GET_COLLECTIONS_COUNT_PROC;
		ADD_MESSAGE_QUERY = ADD_ITEM_PROC;
	}

	@Override
	public void archiveMessage(BareJID owner, JID buddy, Date timestamp, Element msg, String stableId, Set<String> tags) {
		// An explicit item-type attribute wins; otherwise a presence stanza is presence,
		// type="groupchat" is groupchat, and anything else is chat.
		final ItemType type = Optional.ofNullable(msg.getAttributeStaticStr("item-type"))
				.map(ItemType::from)
				.orElseGet(() -> {
					if (msg.getName() == "presence") {
						return ItemType.presence;
					}
					if ("groupchat".equals(msg.getAttributeStaticStr("type"))) {
						return ItemType.groupchat;
					}
					return ItemType.chat;
				});
		// The marker attributes are removed before storing so they do not end up in the archived
		// XML.
		msg.removeAttribute("item-type");
		// Call items are renamed to iq, so the Jingle check below also handles them.
		if (type == ItemType.call) {
			msg.setName("iq");
		}
		// A missing attribute gives false, and Boolean.parseBoolean gives false for any text other
		// than "true" in any case.
		boolean offline = Optional.ofNullable(msg.getAttributeStaticStr("telnolor-offline"))
				.map(Boolean::parseBoolean)
				.orElse(false);
		msg.removeAttribute("telnolor-offline");
		boolean offlineOnly = Optional.ofNullable(msg.getAttributeStaticStr("telnolor-offline-only"))
				.map(Boolean::parseBoolean)
				.orElse(false);
		msg.removeAttribute("telnolor-offline-only");
		// Offline details need the buddy's resource, so a bare buddy JID skips them. A failure is
		// only logged and archiving goes on.
		if (offline && buddy.getResource() != null) {
			try {
				addItemOffline(owner, stableId, buddy.getResource());
			} catch (RepositoryException e) {
				LOG.log(Level.WARNING, "Problem adding new entry to DB: " + msg, e);
			}
		}

		if (msg.getName() == "iq") {
			Element jingle = msg.getChild("jingle");
			if (jingle != null) {
				// The direction comes from comparing the owner with the bare JID of the stanza's
				// from attribute.
				Direction direction = Direction.getDirection(owner, JID.jidInstanceNS(msg.getAttributeStaticStr("from")).getBareJID());
				String sid = jingle.getAttributeStaticStr("sid");
				String action = jingle.getAttributeStaticStr("action");
				// Takes the first child of reason not named text: for a reason holding busy and
				// text children this gives "busy"; with no reason element, or only a text child,
				// it is null.
				String reasonName = Optional.ofNullable(jingle.getChild("reason"))
						.map(reason -> reason.findChild(element -> element.getName() != "text"))
						.map(Element::getName)
						.orElse(null);
				try {
					addItemJingle(owner, stableId, sid, action, reasonName, offline, direction);
				} catch (RepositoryException e) {
					LOG.log(Level.WARNING, "Problem adding new entry to DB: " + msg, e);
				}
			}
		}

		// The item goes in after its offline and Jingle details: their procedures skip a stable id
		// that tig_ma_msgs already holds.
		archiveMessage(owner, buddy.getBareJID(), timestamp, msg, stableId, tags,
					   (statement, index) -> {
						   // These two values are appended after the base parameters: the item
						   // type code, then an offline code of 0 when not offline, 1 when offline
						   // and 2 when offline-only. offline-only counts only together with
						   // offline, so offline-only alone still gives 0.
						   statement.setShort(index++, type.getShortValue());
						   if (offline) {
							   statement.setShort(index++, (short) (offlineOnly ? 2 : 1));
						   } else {
							   statement.setShort(index++, (short) 0);
						   }
					   });
		// File metadata is collected from two sources, references and OOB children, and stored
		// only after the item row is written.
		List<FileMetadata> fileMetadataList = new ArrayList<>();
		// Only reference children in the urn:xmpp:reference:0 namespace are considered.
		List<Element> mesRefList = msg.findChildren(element -> element.getName() == "reference"
				&& "urn:xmpp:reference:0".equals(element.getXMLNS()));
		// findChildren may return null when no child matches.
		if (mesRefList != null) {
			for (Element mesRef : mesRefList) {
				// Only data references describe shared files; other reference types are skipped.
				if (!"data".equals(mesRef.getAttributeStaticStr("type"))) {
					continue;
				}
				String url = mesRef.getAttributeStaticStr("uri");
				// URIs that are not https are ignored, as are references without media-sharing or
				// file children.
				if (url != null && url.startsWith("https://")) {
					Element mediaSharing = mesRef.getChild("media-sharing", "urn:xmpp:sims:1");
					if (mediaSharing == null) {
						continue;
					}
					Element fileElement = mediaSharing.getChild("file", "urn:xmpp:jingle:apps:file-transfer:5");
					if (fileElement == null) {
						continue;
					}
					// Each of these is null when its child element is missing.
					String mediaType = fileElement.getChildCData(element -> element.getName() == "media-type");
					String name = fileElement.getChildCData(element -> element.getName() == "name");
					String description = fileElement.getChildCData(element -> element.getName() == "desc");
					Long size;
					try {
						size = Optional.ofNullable(fileElement.getChildCData(element -> element.getName() == "size"))
								.map(Long::parseLong)
								.orElse(null);
					} catch (NumberFormatException e) {
						// A size that is not a number is stored as unknown, like a missing one.
						size = null;
					}
					fileMetadataList.add(new FileMetadata(url, mediaType, name, description, size));
				}
			}
		}

		// Each matching OOB child is mapped to the text of its url child, which may be null; the
		// list itself may be null.
		final List<String> oobList = msg.mapChildren(
				element -> element.getName() == "oob" && "jabber:iq:oob".equals(element.getXMLNS()),
				oob -> oob.getChildCData(element -> element.getName() == "url"));
		if (oobList != null) {
			// OOB URLs already captured from a reference are dropped, so a file sent both ways is
			// stored once, with the richer reference metadata. For example, a reference and an OOB
			// child with the same URL yield a single entry holding name, media type and size.
			oobList.removeAll(fileMetadataList.stream()
									  .map(FileMetadata::getURL)
									  .filter(url -> oobList.contains(url))
									  .collect(Collectors.toList()));
			for (String oob : oobList) {
				// OOB entries carry only the URL. The other metadata fields stay null, and an entry
				// without a URL is skipped.
				if (oob != null) {
					fileMetadataList.add(new FileMetadata(oob));
				}
			}
		}
		// Each file is stored separately; a failure for one is logged and the others are still
		// written.
		if (!fileMetadataList.isEmpty()) {
			for (FileMetadata fileMetadata : fileMetadataList) {
				try {
					addItemFile(owner, stableId, fileMetadata);
				} catch (RepositoryException e) {
					LOG.log(Level.WARNING, "Problem adding new entry to DB: " + msg, e);
				}
			}
		}
	}

	// Stores one metadata row for an archived item. The URL is also stored as the hex form of its
	// SHA-1 digest over UTF-8 bytes, next to the URL itself.
	public void addItemFile(BareJID owner, String stableId, FileMetadata fileMetadata) throws RepositoryException {
		try {
			String urlHash = Algorithms.bytesToHex(
					MessageDigest.getInstance("SHA1")
							.digest(fileMetadata.getURL().getBytes(StandardCharsets.UTF_8)));
			PreparedStatement stmt = data_repo.getPreparedStatement(owner, ADD_ITEM_FILE_METADATA);
			synchronized (stmt) {
				stmt.setString(1, owner.toString());
				stmt.setString(2, stableId);
				stmt.setString(3, urlHash);
				stmt.setString(4, fileMetadata.getURL());
				stmt.setString(5, fileMetadata.getMediaType());
				stmt.setString(6, fileMetadata.getName());
				stmt.setString(7, fileMetadata.getDescription());
				// A null size is bound as SQL NULL of type BIGINT, since setLong cannot take null.
				if (fileMetadata.getSize() != null) {
					stmt.setLong(8, fileMetadata.getSize());
				} else {
					stmt.setNull(8, Types.BIGINT);
				}
				stmt.executeUpdate();
			}
		} catch (SQLException | NoSuchAlgorithmException e) {
			// A missing SHA1 algorithm is reported the same way as a database failure.
			throw new RepositoryException("Could not add file metadata details to item", e);
		}
	}

	// Binds seven parameters: owner, stable id, session id, action, reason, offline as 1 or 0, and
	// the direction's short value.
	public void addItemJingle(BareJID owner, String stableId, String sid, String action, String reason, boolean offline,
							  Direction direction) throws RepositoryException {
		try {
			PreparedStatement stmt = data_repo.getPreparedStatement(owner, ADD_ITEM_JINGLE);
			synchronized (stmt) {
				stmt.setString(1, owner.toString());
				stmt.setString(2, stableId);
				stmt.setString(3, sid);
				stmt.setString(4, action);
				stmt.setString(5, reason);
				stmt.setShort(6, (short) (offline ? 1 : 0));
				stmt.setShort(7, direction.getValue());
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw new RepositoryException("Could not add jingle details to item", e);
		}
	}

	// Links an archived item, by owner and stable id, to the resource of the buddy it came from
	// while offline.
	public void addItemOffline(BareJID owner, String stableId, String buddyResource) throws RepositoryException {
		try {
			PreparedStatement stmt = data_repo.getPreparedStatement(owner, ADD_ITEM_OFFLINE);
			synchronized (stmt) {
				stmt.setString(1, owner.toString());
				stmt.setString(2, stableId);
				stmt.setString(3, buddyResource);
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw new RepositoryException("Could not add offline details to item", e);
		}
	}

	@Override
	public QueryCriteria newQuery() {
		return new QueryCriteria();
	}

	// Forces the configured grouping onto the criteria before the base class binds it through
	// setQueryParams.
	@Override
	public void queryCollections(QueryCriteria crit, CollectionHandler<QueryCriteria, MessageArchiveRepository.Collection> collectionHandler) throws TelnolorDBException {
		crit.setGroupByType(groupByType);
		super.queryCollections(crit, collectionHandler);
	}

	// Pages recent items: the total count goes into rsm first, then one page of max rows is read
	// from offset, which is the RSM index or 0 when none is given.
	@Override
	public Stream<? extends UnifiedArchiveRepository.Item> queryRecents(final BareJID ownerJid, final Date start, final Date end, Set<Type> types,
											   Set<CallCondition> conditions, RSM rsm)
			throws TelnolorDBException {
		try {
			rsm.setCount(queryRecentsCount(ownerJid, start, end, types, conditions));
			int offset = 0;
			if (rsm.getIndex() != null) {
				offset = rsm.getIndex();
			}
			Stream<UnifiedArchiveRepository.Item> stream;
			ResultSet rs = null;
			PreparedStatement stmt = getDataRepository()
					.getPreparedStatement(ownerJid, QUERY_RECENT_PROC);
			synchronized (stmt) {
				try {
					int i = 1;
					stmt.setString(i++, ownerJid.toString());
					if (start != null) {
						data_repo.setTimestamp(stmt, i++, new Timestamp(start.getTime()));
					} else {
						stmt.setNull(i++, Types.TIMESTAMP);
					}
					if (end != null) {
						data_repo.setTimestamp(stmt, i++, new Timestamp(end.getTime()));
					} else {
						stmt.setNull(i++, Types.TIMESTAMP);
					}
					// Each requested type becomes a 1/0 flag, so an empty set sends 0 for all
					// three; the condition flags below work the same way.
					stmt.setShort(i++, (short) (types.contains(Type.chat) ? 1 : 0));
					stmt.setShort(i++, (short) (types.contains(Type.groupchat) ? 1 : 0));
					stmt.setShort(i++, (short) (types.contains(Type.call) ? 1 : 0));
					stmt.setShort(i++, (short) (conditions.contains(CallCondition.success) ? 1 : 0));
					stmt.setShort(i++, (short) (conditions.contains(CallCondition.missed) ? 1 : 0));
					stmt.setShort(i++, (short) (conditions.contains(CallCondition.canceled) ? 1 : 0));
					stmt.setInt(i++, rsm.getMax());
					stmt.setInt(i++, offset);

					// Rows are read fully into a list before the result set is released, so the
					// returned stream does not depend on the open result set.
					rs = stmt.executeQuery();
					List<UnifiedArchiveRepository.Item> items = new ArrayList<>();
					while (rs.next()) {
						items.add(new RecentItem(data_repo, ownerJid, rs));
					}

					// First and last ids and the index are set only when the page has rows; an
					// empty page keeps just the count.
					if (!items.isEmpty()) {
						rsm.setResults(rsm.getCount(), items.get(0).getId(), items.get(items.size() - 1).getId());
						rsm.setIndex(offset);
					}
					stream = items.stream();
				} finally {
					// Only the result set is handed to release; the prepared statement itself is
					// kept for later calls.
					getDataRepository().release(null, rs);
				}
			}
			return stream;
		} catch (SQLException e) {
			throw new TelnolorDBException("Failed to retrieve list of recent items", e);
		}
	}

	// Binds the same first nine parameters as queryRecents, without max and offset, and reads one
	// integer; no row gives 0.
	protected int queryRecentsCount(final BareJID ownerJid, final Date start, final Date end, Set<Type> types,
									Set<CallCondition> conditions) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = getDataRepository()
				.getPreparedStatement(ownerJid, QUERY_RECENT_COUNT_PROC);
		synchronized (stmt) {
			try {
				int i = 1;
				stmt.setString(i++, ownerJid.toString());
				if (start != null) {
					data_repo.setTimestamp(stmt, i++, new Timestamp(start.getTime()));
				} else {
					stmt.setNull(i++, Types.TIMESTAMP);
				}
				if (end != null) {
					data_repo.setTimestamp(stmt, i++, new Timestamp(end.getTime()));
				} else {
					stmt.setNull(i++, Types.TIMESTAMP);
				}
				stmt.setShort(i++, (short) (types.contains(Type.chat) ? 1 : 0));
				stmt.setShort(i++, (short) (types.contains(Type.groupchat) ? 1 : 0));
				stmt.setShort(i++, (short) (types.contains(Type.call) ? 1 : 0));
				stmt.setShort(i++, (short) (conditions.contains(CallCondition.success) ? 1 : 0));
				stmt.setShort(i++, (short) (conditions.contains(CallCondition.missed) ? 1 : 0));
				stmt.setShort(i++, (short) (conditions.contains(CallCondition.canceled) ? 1 : 0));

				rs = stmt.executeQuery();

				if (!rs.next()) {
					return 0;
				}

				return rs.getInt(1);
			} finally {
				getDataRepository().release(null, rs);
			}
		}
	}

	// Counts matching files, finds the positions of the RSM before and after ids, and lets
	// calculateOffsetAndPosition set the page from them before the page is fetched.
	@Override
	public Stream<? extends UnifiedArchiveRepository.FileItem> queryFiles(final FileQuery query, final RSM rsm) throws RepositoryException {
		try {
			int count = queryFilesCount(query);
			// Each position is null when its RSM id is not set.
			final Integer before = queryFilesPosition(query, rsm.getBefore());
			final Integer after = queryFilesPosition(query, rsm.getAfter());
			calculateOffsetAndPosition(rsm, count, before, after);

			List<FileItem> list = new ArrayList<>();

			// The statement is looked up by the query's domain, not by an owner.
			PreparedStatement stmt = data_repo.getPreparedStatement(query.getDomain(), QUERY_FILE_METADATA);
			synchronized (stmt) {
				int i = setFileQueryParams(stmt, query);
				stmt.setInt(i++, rsm.getMax());
				// The index bound here is whatever calculateOffsetAndPosition left in rsm.
				stmt.setInt(i++, rsm.getIndex());

				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						FileItem item = new FileItem(rs);
						list.add(item);
					}
				}
			}

			return list.stream();
		} catch (SQLException e) {
			throw new RepositoryException("Could not query transferred files", e);
		}
	}

	// With no id, the offset procedure returns the total number of matching files.
	protected int queryFilesCount(FileQuery query) throws RepositoryException {
		return queryFilesOffset(query, null);
	}

	protected Integer queryFilesPosition(FileQuery query, String id) throws RepositoryException {
		if (id == null) {
			return null;
		}
		return queryFilesOffset(query, id);
	}

	// Binds the file filters plus an item id, or NULL for the total count, and returns the first
	// column of the first row, or null when there is no row.
	protected Integer queryFilesOffset(FileQuery query, String id) throws RepositoryException {
		try {
			PreparedStatement stmt = data_repo.getPreparedStatement(query.getDomain(),
																	QUERY_FILE_METADATA_OFFSET);
			synchronized (stmt) {
				int i = setFileQueryParams(stmt, query);
				if (id == null) {
					stmt.setNull(i++, Types.VARCHAR);
				} else {
					stmt.setString(i++, id);
				}
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						return rs.getInt(1);
					} else {
						return null;
					}
				}
			}
		} catch (SQLException e) {
			throw new RepositoryException("Could not count transferred files", e);
		}
	}

	// Binds the nine shared file-query filters and returns the next free index, which is 10. The
	// domain goes in the first parameter only when no owner is set, giving a domain-wide search;
	// otherwise that parameter is NULL.
	protected int setFileQueryParams(PreparedStatement stmt, FileQuery query) throws SQLException {
		int i = 1;
		if (query.getOwner() == null) {
			stmt.setString(i++, query.getDomain().toString());
		} else {
			stmt.setString(i++, null);
		}

		stmt.setString(i++, Optional.ofNullable(query.getOwner())
				.map(BareJID::toString)
				.orElse(null));
		stmt.setString(i++, Optional.ofNullable(query.getBuddy())
				.map(BareJID::toString)
				.orElse(null));
		// After comes before before: the fourth parameter is the lower time bound and the fifth
		// the upper one, each NULL when unset.
		stmt.setTimestamp(i++, Optional.ofNullable(query.getAfter())
				.map(Date::getTime)
				.map(Timestamp::new)
				.orElse(null));
		stmt.setTimestamp(i++, Optional.ofNullable(query.getBefore())
				.map(Date::getTime)
				.map(Timestamp::new)
				.orElse(null));
		stmt.setString(i++, query.getContains());
		stmt.setString(i++, query.getMediaType());
		// smallerThan is bound before biggerThan; either is NULL when unset.
		if (query.getSmallerThan() != null) {
			stmt.setLong(i++, query.getSmallerThan());
		} else {
			stmt.setNull(i++, Types.BIGINT);
		}
		if (query.getBiggerThan() != null) {
			stmt.setLong(i++, query.getBiggerThan());
		} else {
			stmt.setNull(i++, Types.BIGINT);
		}
		return i;
	}

	// The extra statements are registered under their own SQL text, the same key the methods above
	// pass to getPreparedStatement.
	@Override
	protected void initPreparedStatements(DataRepository data_repo) throws SQLException {
		super.initPreparedStatements(data_repo);
		data_repo.initPreparedStatement(QUERY_RECENT_PROC, QUERY_RECENT_PROC);
		data_repo.initPreparedStatement(QUERY_RECENT_COUNT_PROC, QUERY_RECENT_COUNT_PROC);

		data_repo.initPreparedStatement(ADD_ITEM_JINGLE, ADD_ITEM_JINGLE);
		data_repo.initPreparedStatement(ADD_ITEM_OFFLINE, ADD_ITEM_OFFLINE);
		data_repo.initPreparedStatement(ADD_ITEM_FILE_METADATA, ADD_ITEM_FILE_METADATA);
		data_repo.initPreparedStatement(QUERY_FILE_METADATA, QUERY_FILE_METADATA);
		data_repo.initPreparedStatement(QUERY_FILE_METADATA_OFFSET, QUERY_FILE_METADATA_OFFSET);
	}

	@Override
	protected Collection newCollectionInstance() {
		return new Collection();
	}

	@Override
	protected Item newItemInstance() {
		return new Item();
	}

	// Appends this schema's filters after the base parameters. The group-by flag is bound only
	// when the criteria carry one, which queryCollections always sets; item type and offline are
	// always bound, as NULL when unset.
	@Override
	protected int setQueryParams(PreparedStatement stmt, QueryCriteria crit, FasteningCollation fastenings)
			throws SQLException {
		int i = super.setQueryParams(stmt, crit, fastenings);
		if (crit.getGroupByType() != null) {
			stmt.setShort(i++, (short) (crit.getGroupByType() ? 1 : 0));
		}
		if (crit.getItemType() != null) {
			stmt.setShort(i++, crit.getItemType().getShortValue());
		} else {
			stmt.setObject(i++, null);
		}
		if (crit.getOffline() != null) {
			stmt.setShort(i++, (short) (crit.getOffline() ? 1 : 0));
		} else {
			stmt.setObject(i++, null);
		}
		return i;
	}

	protected DataRepository getDataRepository() {
		return data_repo;
	}

	// A collection row carries one more column after the base columns: its type. It is added to
	// the collection element only when non-empty.
	protected static class Collection
			extends JDBCMessageArchiveRepository.Collection<QueryCriteria> {

		private String type;

		public String getType() {
			return type;
		}

		@Override
		protected int read(DataRepository repo, ResultSet rs, QueryCriteria crit) throws SQLException {
			int counter = super.read(repo, rs, crit);
			type = rs.getString(counter++);
			return counter;
		}

		@Override
		public void addAdditionalData(Element collectionElem) {
			super.addAdditionalData(collectionElem);
			if (type != null && !type.isEmpty()) {
				collectionElem.addAttribute("type", type);
			}
		}
	}

	// Archive item whose type is read from the result only when the query did not fix one.
	// Duration and condition are always null for it.
	protected static class Item
			extends JDBCMessageArchiveRepository.Item<QueryCriteria>
			implements UnifiedArchiveRepository.Item {

		private ItemType itemType = null;

		@Override
		public ItemType getItemType() {
			return itemType;
		}

		@Override
		public Long getDuration() {
			return null;
		}

		@Override
		public String getCondition() {
			return null;
		}

		@Override
		protected int read(DataRepository repo, ResultSet rs, QueryCriteria crit) throws SQLException {
			int counter = super.read(repo, rs, crit);
			// When the criteria fix an item type, the type column is not read and itemType stays
			// null.
			if (!crit.hasItemType())
				itemType = ItemType.from(rs.getShort(counter++));
			return counter;
		}
	}

	// File metadata plus the owner, buddy, time and stable id of the message that carried it.
	// equals also compares the inherited metadata, while hashCode uses only the four fields here,
	// which still keeps equal objects at equal hash codes.
	public static class FileItem extends FileMetadata implements UnifiedArchiveRepository.FileItem {

		private final String id;
		private final BareJID owner;
		private final BareJID buddy;
		private final Date timestamp;

		/**
		 * Result columns: 1 owner, 2 buddy, 3 timestamp, 4 stable id, and 5 to 9 the URL, media
		 * type, name, description and size.
		 */
		public FileItem(ResultSet rs) throws SQLException {
			super(rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), (Long) rs.getObject(9));
			owner = BareJID.bareJIDInstanceNS(rs.getString(1));
			buddy = BareJID.bareJIDInstanceNS(rs.getString(2));
			timestamp = rs.getTimestamp(3);
			// The id is lowercased, so ids compare the same whatever case the database returns.
			id = rs.getString(4).toLowerCase();
		}

		public FileItem(BareJID owner, BareJID buddy, Date timestamp, String stableId, String url,
						String mediaType, String name, String description, Long size) {
			super(url, mediaType, name, description, size);
			this.id = stableId;
			this.owner = owner;
			this.buddy = buddy;
			this.timestamp = timestamp;
		}

		/**
		 * @return stable message id
		 */
		@Override
		public String getId() {
			return id;
		}

		/**
		 * @return JID of owner of this file
		 */
		@Override
		public BareJID getOwner() {
			return owner;
		}

		/**
		 * @return JID of buddy
		 */
		@Override
		public BareJID getBuddy() {
			return buddy;
		}

		/**
		 * @return timestamp of message
		 */
		@Override
		public Date getTimestamp() {
			return timestamp;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof FileItem))
				return false;
			FileItem item = (FileItem) o;
			return Objects.equals(id, item.id) && Objects.equals(owner, item.owner)
					&& Objects.equals(buddy, item.buddy) && Objects.equals(timestamp, item.timestamp) && super.equals(item);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id, owner, buddy, timestamp);
		}

		@Override
		public String toString() {
			return "FileItem{" + "id='" + id + '\'' + ", owner=" + owner + ", buddy=" + buddy + ", timestamp=" +
					timestamp.getTime() + ", super: " + super.toString() + '}';
		}
}

	// URL-keyed file description. The URL is fixed at construction, while the other fields are
	// public and may be null; an OOB entry sets only the URL.
	public static class FileMetadata implements UnifiedArchiveRepository.FileMetadata {

		public final String url;
		public Long size;
		public String description;
		public String name;
		public String mediaType;

		public FileMetadata(String url, String mediaType, String name, String description, Long size) {
			this(url);
			this.mediaType = mediaType;
			this.name = name;
			this.description = description;
			this.size = size;
		}

		public FileMetadata(String url) {
			this.url = url;
		}

		@Override
		public String getURL() {
			return url;
		}
		/**
		 * @return mediaType if available or {@code null}
		 */
		@Override
		public String getMediaType() {
			return mediaType;
		}

		/**
		 * @return description if available or {@code null}
		 */
		@Override
		public String getDescription() {
			return description;
		}

		/**
		 * @return name if available or {@code null}
		 */
		@Override
		public String getName() {
			return name;
		}

		/**
		 * @return size if available or {@code null}
		 */
		@Override
		public Long getSize() {
			return size;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof FileMetadata))
				return false;
			FileMetadata that = (FileMetadata) o;
			return url.equals(that.url) && Objects.equals(size, that.size) &&
					Objects.equals(description, that.description) && Objects.equals(name, that.name) &&
					Objects.equals(mediaType, that.mediaType);
		}

		@Override
		public int hashCode() {
			return Objects.hash(url, size, description, name, mediaType);
		}

		@Override
		public String toString() {
			return "FileMetadata{" + "url='" + url + '\'' + ", size=" + size + ", description='" + description + '\'' +
					", name='" + name + '\'' + ", mediaType='" + mediaType + '\'' + '}';
		}
	}

	// One row of the recent-items query, with the stored stanza parsed back into an element.
	public static class RecentItem implements UnifiedArchiveRepository.Item {
		/**
		 * One parser instance is shared by all RecentItem objects.
		 */
		private static final SimpleParser parser = SingletonFactory.getParserInstance();
		private final String condition;
		private final Direction direction;
		private final Long duration;
		private final ItemType itemType;
		private final Element message;
		private final String id;
		private final Timestamp timestamp;
		private final String with;

		/**
		 * Result columns: 1 with, 2 timestamp, 3 message XML, 4 item type code, 5 condition, 6 id,
		 * 7 duration.
		 */
		protected RecentItem(DataRepository repo, BareJID owner, ResultSet rs) throws SQLException {
			with = rs.getString(1);
			timestamp = repo.getTimestamp(rs, 2);
			String msg = rs.getString(3);
			itemType = UnifiedArchiveRepository.ItemType.from(rs.getShort(4));
			condition = rs.getString(5);

			DomBuilderHandler domHandler = new DomBuilderHandler();
			parser.parse(domHandler, msg.toCharArray(), 0, msg.length());
			// Only the first parsed element is kept as the message.
			message = domHandler.getParsedElements().poll();
			// The direction is outgoing when the stored message was sent by the owner, and incoming otherwise.
			direction = Direction.getDirection(owner, JID.jidInstanceNS(message.getAttributeStaticStr("from")).getBareJID());
			id = rs.getString(6);
			// JDBC getLong returns 0 for SQL NULL, so a recent item without a duration reports 0,
			// not null.
			duration = rs.getLong(7);
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public Element getMessage() {
			return message;
		}

		@Override
		public Date getTimestamp() {
			return timestamp;
		}

		@Override
		public Direction getDirection() {
			return direction;
		}

		@Override
		public String getWith() {
			return with;
		}

		@Override
		public ItemType getItemType() {
			return itemType;
		}

		@Override
		public Long getDuration() {
			return duration;
		}

		@Override
		public String getCondition() {
			return condition;
		}
	}
}
