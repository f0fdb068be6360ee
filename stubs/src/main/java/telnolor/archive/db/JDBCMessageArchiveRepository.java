// Stand-in for the message-archiving module's JDBC repository: stores items through the
// ADD_MESSAGE_QUERY call and pages collections and items (count, then the page); RSM first and
// last are the page's positions, and after/before are read as such positions.
package telnolor.archive.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.archive.FasteningCollation;
import telnolor.archive.QueryCriteria;
import telnolor.db.DataRepository;
import telnolor.db.TelnolorDBException;
import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SingletonFactory;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;
import telnolor.xmpp.rsm.RSM;

public abstract class JDBCMessageArchiveRepository<Q extends QueryCriteria>
		implements MessageArchiveRepository<Q, DataRepository> {

	private static final Logger LOG = Logger.getLogger(JDBCMessageArchiveRepository.class.getCanonicalName());

	protected String GET_MESSAGES_QUERY;
	protected String GET_MESSAGES_COUNT_QUERY;
	protected String GET_MESSAGE_POSITION_QUERY;
	protected String GET_COLLECTIONS_QUERY;
	protected String GET_COLLECTIONS_COUNT_QUERY;
	protected String ADD_MESSAGE_QUERY;

	protected DataRepository data_repo;

	@Override
	public void setDataSource(DataRepository dataSource) {
		try {
			initPreparedStatements(dataSource);
		} catch (SQLException e) {
			throw new RuntimeException("Could not initialize repository", e);
		}
		this.data_repo = dataSource;
	}

	protected void initPreparedStatements(DataRepository data_repo) throws SQLException {
		for (String query : new String[]{GET_MESSAGES_QUERY, GET_MESSAGES_COUNT_QUERY, GET_MESSAGE_POSITION_QUERY,
										 GET_COLLECTIONS_QUERY, GET_COLLECTIONS_COUNT_QUERY, ADD_MESSAGE_QUERY}) {
			data_repo.initPreparedStatement(query, query);
		}
	}

	/**
	 * Binds owner, buddy, timestamp, stable id, stanza id, reference (none), body and the message,
	 * then lets the binder set the parameters that follow. A failure is logged.
	 */
	protected void archiveMessage(BareJID owner, BareJID buddy, Date timestamp, Element msg, String stableId,
								  Set<String> tags, AdditionalParamsBinder binder) {
		try {
			PreparedStatement stmt = data_repo.getPreparedStatement(owner, ADD_MESSAGE_QUERY);
			synchronized (stmt) {
				int i = 1;
				stmt.setString(i++, owner.toString());
				stmt.setString(i++, buddy.toString());
				data_repo.setTimestamp(stmt, i++, new Timestamp(timestamp.getTime()));
				stmt.setString(i++, stableId);
				stmt.setString(i++, msg.getAttributeStaticStr("id"));
				stmt.setNull(i++, Types.VARCHAR);
				stmt.setString(i++, msg.getChildCData(el -> el.getName() == "body"));
				stmt.setString(i++, msg.toString());
				binder.bind(stmt, i);
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			LOG.log(Level.WARNING, "Problem adding new entry to DB: " + msg, e);
		}
	}

	@Override
	public void queryCollections(Q crit, CollectionHandler<Q, MessageArchiveRepository.Collection> collectionHandler)
			throws TelnolorDBException {
		queryPage(crit, GET_COLLECTIONS_COUNT_QUERY, GET_COLLECTIONS_QUERY, null, rs -> {
			Collection<Q> collection = newCollectionInstance();
			collection.read(data_repo, rs, crit);
			collectionHandler.collectionFound(crit, collection);
		});
	}

	@Override
	public void queryItems(Q crit, ItemHandler<Q, MessageArchiveRepository.Item> itemHandler) throws TelnolorDBException {
		queryPage(crit, GET_MESSAGES_COUNT_QUERY, GET_MESSAGES_QUERY, FasteningCollation.simplified, rs -> {
			Item<Q> item = newItemInstance();
			item.read(data_repo, rs, crit);
			itemHandler.itemFound(crit, item);
		});
	}

	/**
	 * Counts, sets the page from the RSM, then hands each row of the page on.
	 */
	private void queryPage(Q crit, String countQuery, String pageQuery, FasteningCollation fastenings, RowReader reader)
			throws TelnolorDBException {
		try {
			RSM rsm = crit.getRsm();
			int count = count(countQuery, crit, fastenings);
			calculateOffsetAndPosition(rsm, count, position(rsm.getBefore()), position(rsm.getAfter()));
			PreparedStatement stmt = data_repo.getPreparedStatement(crit.getQuestionerJID(), pageQuery);
			int found = 0;
			synchronized (stmt) {
				int i = setQueryParams(stmt, crit, fastenings);
				stmt.setInt(i++, rsm.getMax());
				stmt.setInt(i++, rsm.getIndex());
				try (ResultSet rs = stmt.executeQuery()) {
					for (; rs.next(); found++) {
						reader.read(rs);
					}
				}
			}
			if (found > 0) {
				rsm.setResults(count, String.valueOf(rsm.getIndex()), String.valueOf(rsm.getIndex() + found - 1));
			}
		} catch (SQLException e) {
			throw new TelnolorDBException("Could not query the archive", e);
		}
	}

	private int count(String query, Q crit, FasteningCollation fastenings) throws SQLException {
		PreparedStatement stmt = data_repo.getPreparedStatement(crit.getQuestionerJID(), query);
		synchronized (stmt) {
			setQueryParams(stmt, crit, fastenings);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}

	private static Integer position(String value) {
		return value == null || value.isEmpty() ? null : Integer.valueOf(value.trim());
	}

	/**
	 * Sets the page's index and the count: after the "after" position, ending before the "before"
	 * position, the last page for an empty before, else the requested index or the first page.
	 */
	protected void calculateOffsetAndPosition(RSM rsm, int count, Integer before, Integer after) {
		int index = rsm.getIndex() == null ? 0 : rsm.getIndex();
		if (after != null) {
			index = after + 1;
		} else if ("".equals(rsm.getBefore())) {
			index = Math.max(0, count - rsm.getMax());
		} else if (before != null) {
			index = Math.max(0, before - rsm.getMax());
			rsm.setMax(before - index);
		}
		rsm.setIndex(index);
		rsm.setCount(count);
	}

	/**
	 * Binds questioner, with, start, end, the collation (item queries only), tags and contains
	 * (none), and returns the next index.
	 */
	protected int setQueryParams(PreparedStatement stmt, Q crit, FasteningCollation fastenings) throws SQLException {
		int i = 1;
		stmt.setString(i++, crit.getQuestionerJID().toString());
		stmt.setString(i++, crit.getWith() == null ? null : crit.getWith().getBareJID().toString());
		for (Date date : new Date[]{crit.getStart(), crit.getEnd()}) {
			if (date != null) {
				data_repo.setTimestamp(stmt, i++, new Timestamp(date.getTime()));
			} else {
				stmt.setNull(i++, Types.TIMESTAMP);
			}
		}
		if (fastenings != null) {
			stmt.setShort(i++, fastenings.getValue());
		}
		stmt.setNull(i++, Types.VARCHAR);
		stmt.setNull(i++, Types.VARCHAR);
		return i;
	}

	protected abstract Collection<Q> newCollectionInstance();

	protected abstract Item<Q> newItemInstance();

	private interface RowReader {

		void read(ResultSet rs) throws SQLException;
	}

	public interface AdditionalParamsBinder {

		void bind(PreparedStatement stmt, int index) throws SQLException;
	}

	public static class Collection<Q extends QueryCriteria> implements MessageArchiveRepository.Collection {

		private Date startTs;
		private String with;

		protected int read(DataRepository repo, ResultSet rs, Q crit) throws SQLException {
			startTs = repo.getTimestamp(rs, 1);
			with = rs.getString(2);
			return 3;
		}

		@Override
		public Date getStartTs() {
			return startTs;
		}

		@Override
		public String getWith() {
			return with;
		}

		@Override
		public void addAdditionalData(Element collectionElem) {
		}
	}

	public static class Item<Q extends QueryCriteria> implements MessageArchiveRepository.Item {

		private Element message;
		private Date timestamp;
		private String with;
		private String id;
		private Direction direction;

		protected int read(DataRepository repo, ResultSet rs, Q crit) throws SQLException {
			String msg = rs.getString(1);
			DomBuilderHandler handler = new DomBuilderHandler();
			SingletonFactory.getParserInstance().parse(handler, msg.toCharArray(), 0, msg.length());
			message = handler.getParsedElements().poll();
			timestamp = repo.getTimestamp(rs, 2);
			with = rs.getString(3);
			id = rs.getString(4);
			JID from = JID.jidInstanceNS(message.getAttributeStaticStr("from"));
			direction = Direction.getDirection(crit.getQuestionerJID(), from == null ? null : from.getBareJID());
			return 6;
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
	}
}
