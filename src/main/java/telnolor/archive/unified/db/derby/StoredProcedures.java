/*
 * Implements Derby Java stored procedures for a message archive held in tig_ma_msgs and its side
 * tables tig_ma_jids, tig_ua_for, tig_ua_jingle and tig_ua_file_metadata. Each public method opens
 * the calling statement's nested default connection and sets READ_COMMITTED. It then runs one or
 * more statements and closes the connection in a finally block; query methods hand the open
 * ResultSet back through result[0]. JIDs become row ids through the inherited ensureJid and
 * getJidId, or are matched on jid_sha1 using sha1OfLower. Optional filters are appended in a fixed
 * order and bound in that same order, so the running idx counter stays aligned with the markers.
 */
package telnolor.archive.unified.db.derby;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import telnolor.xmpp.jid.BareJID;

/**
 * Reuses the base class's inherited jid helpers and its tag and contains query builders; every
 * method is static because Derby invokes Java procedures through public static methods.
 */
public class StoredProcedures extends telnolor.archive.db.derby.StoredProcedures {

	private static final Logger log = Logger.getLogger(StoredProcedures.class.getName());

	/**
	 * Splits a comma-separated id string into a list. A token is either a single-quoted literal,
	 * where a doubled quote stands for one quote and commas are kept, or bare text running to the
	 * next comma, which is then trimmed. Commas and whitespace between tokens are skipped, so
	 * empty entries disappear. Trace of "a, 'b,c', 'it''s'": the result is [a, b,c, it's]. An
	 * empty or blank string gives an empty list. An unterminated quote takes the rest of the
	 * string.
	 */
	private static List<String> parseIdList(String ids) {
		List<String> result = new ArrayList<>();
		int i = 0;
		int len = ids.length();
		while (i < len) {
			char c = ids.charAt(i);
			// Separators and leading whitespace are consumed one character at a time, so a run
			// such as ", ," produces no token.
			if (c == ',' || Character.isWhitespace(c)) {
				i++;
				continue;
			}
			StringBuilder sb = new StringBuilder();
			// Quoted token: characters are copied until a lone closing quote, which is consumed
			// but not stored.
			if (c == '\'') {
				i++;
				while (i < len) {
					char ch = ids.charAt(i++);
					if (ch == '\'') {
						// A quote followed directly by another quote is an escaped quote; both
						// characters are consumed and one is appended.
						if (i < len && ids.charAt(i) == '\'') {
							sb.append('\'');
							i++;
						} else {
							break;
						}
					} else {
						sb.append(ch);
					}
				}
				result.add(sb.toString());
			} else {
				// Bare token: it stops at the comma without consuming it, and the outer loop skips
				// that comma. Inner spaces survive the trim, so "a b ,c" gives "a b" and "c".
				while (i < len && ids.charAt(i) != ',') {
					sb.append(ids.charAt(i++));
				}
				result.add(sb.toString().trim());
			}
		}
		return result;
	}

	/**
	 * Builds one "?" marker per id, joined by commas; for example, three ids give "?,?,?". It must
	 * be paired with setIds on the same list so the marker count matches the bound values.
	 */
	private static String idPlaceholders(List<String> ids) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * Binds the ids in list order, starting at startIdx. Callers pass 2 because parameter 1 is
	 * always the owner.
	 */
	private static void setIds(PreparedStatement st, int startIdx, List<String> ids) throws SQLException {
		int idx = startIdx;
		for (String id : ids) {
			st.setString(idx++, id);
		}
	}
	
	/**
	 * Inserts one archived message for the owner. ensureJid yields row ids for both JIDs. The
	 * insert selects from SYSIBM.SYSDUMMY1, Derby's one-row table, under NOT EXISTS. As a result,
	 * a repeated call with the same owner and stableId inserts nothing instead of adding a second
	 * row. itemType and offline are unboxed, so they must be non-null.
	 */
	public static void addItem(String ownerJid, String buddyJid, java.sql.Timestamp ts, String stableId, String stanzaId, String refStableId, String body, String msg, Integer itemType, Integer offline) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			long owner_id = ensureJid(ownerJid);
			long buddy_id = ensureJid(buddyJid);

			String query = "insert into tig_ma_msgs "
					+ "(owner_id, buddy_id, ts, stable_id, stanza_id, is_ref, ref_stable_id, body, msg, item_type, offline) select ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? from SYSIBM.SYSDUMMY1 where not exists ( "
					+ "select 1 from tig_ma_msgs where owner_id = ? and stable_id = ?"
					+ ")"; 
			PreparedStatement st = conn.prepareStatement(query);
			// The first eleven markers fill the column list in order; the last two repeat owner_id
			// and stableId for the NOT EXISTS subquery.
			int idx = 0;
			st.setLong(++idx, owner_id);
			st.setLong(++idx, buddy_id);
			st.setTimestamp(++idx, ts);
			st.setString(++idx, stableId);
			st.setString(++idx, stanzaId);
			// is_ref is derived from whether a reference id is given: null gives 0, anything else
			// gives 1. The query methods below filter on is_ref 0 and 1.
			st.setShort(++idx, refStableId == null ? (short) 0 : 1);
			st.setString(++idx, refStableId);
			st.setString(++idx, body);
			st.setString(++idx, msg);
			st.setShort(++idx, itemType.shortValue());
			st.setInt(++idx, offline);
			st.setLong(++idx, owner_id);
			st.setString(++idx, stableId);

			st.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}
	}

	/**
	 * Records a call signalling entry for an owner's stable id, holding sid, action, reason,
	 * offline and direction. queryRecent later joins these rows to messages by owner_id and
	 * stable_id to classify calls. It uses the same insert-select-where-not-exists shape as
	 * addItem. The last two markers feed the subquery.
	 */
	public static void addItemJingle(String ownerJid, String stableId, String sid, String action, String reason, Integer offline, Integer direction) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			long owner_id = ensureJid(ownerJid);

			String query = "insert into tig_ua_jingle "
					+ "(owner_id, stable_id, sid, action, reason, offline, direction) select ?, ?, ?, ?, ?, ?, ? from SYSIBM.SYSDUMMY1 where not exists ( "
					+ "select 1 from tig_ma_msgs where owner_id = ? and stable_id = ?"
					+ ")";
			PreparedStatement st = conn.prepareStatement(query);
			int idx = 0;
			st.setLong(++idx, owner_id);
			st.setString(++idx, stableId);
			st.setString(++idx, sid);
			st.setString(++idx, action);
			st.setString(++idx, reason);
			st.setInt(++idx, offline);
			st.setInt(++idx, direction);
			st.setLong(++idx, owner_id);
			st.setString(++idx, stableId);

			st.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Stores the buddy resource for an owner's stable id in tig_ua_for. for_GetMessagesList joins
	 * on this row, and for_RemoveMessages and for_UnmarkOfflineMessages delete it. The last two
	 * markers feed the NOT EXISTS subquery.
	 */
	public static void addItemOffline(String ownerJid, String stableId, String buddyRes) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			long owner_id = ensureJid(ownerJid);

			String query = "insert into tig_ua_for "
					+ "(owner_id, stable_id, buddy_res) select ?, ?, ? from SYSIBM.SYSDUMMY1 where not exists ( "
					+ "select 1 from tig_ma_msgs where owner_id = ? and stable_id = ?"
					+ ")";
			PreparedStatement st = conn.prepareStatement(query);
			int idx = 0;
			st.setLong(++idx, owner_id);
			st.setString(++idx, stableId);
			st.setString(++idx, buddyRes);
			st.setLong(++idx, owner_id);
			st.setString(++idx, stableId);

			st.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}
	}

	/**
	 * Returns msg and stable_id for the owner's messages whose offline flag is 1 or more. The
	 * owner row is found by comparing jid_sha1 with sha1OfLower(jid).
	 */
	public static void for_GetMessages(String jid, String ids, ResultSet[] result) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			String query = "select m.msg as message, m.stable_id from tig_ma_msgs m "
				+ "inner join tig_ma_jids o on o.jid_id = m.owner_id "
				+ "where o.jid_sha1 = ? and m.offline >= 1";
			// A null ids string means no id restriction. Any non-null string adds an IN list. For
			// example, "x,y" appends "and m.stable_id in (?,?)" and binds x and y at positions 2
			// and 3.
			List<String> idList = ids == null ? null : parseIdList(ids);
			if (idList != null) {
				query = query +" and m.stable_id in ("+idPlaceholders(idList)+")";
			}
			PreparedStatement st = conn.prepareStatement(query);
			st.setString(1, sha1OfLower(jid));
			if (idList != null) {
				setIds(st, 2, idList);
			}
			ResultSet res = st.executeQuery();
			result[0] = res;
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Returns one row per item_type, with the count of the owner's messages whose offline flag is
	 * 1 or more.
	 */
	public static void for_GetMessagesCount(String jid, ResultSet[] result) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			String query = "select item_type, count(1) from tig_ma_msgs m "
				+ "inner join tig_ma_jids o on o.jid_id = m.owner_id "
				+ "where o.jid_sha1 = ? and m.offline >= 1 "
				+ "group by item_type";
			PreparedStatement st = conn.prepareStatement(query);
			st.setString(1, sha1OfLower(jid));
			ResultSet res = st.executeQuery();
			result[0] = res;
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}		
	}
	
	/**
	 * Lists buddy jid, buddy resource, stable id and item type for the owner's offline messages.
	 * The inner join on tig_ua_for means a message without a stored resource row is not listed.
	 */
	public static void for_GetMessagesList(final String jid, ResultSet[] result) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			String query = "select b.jid, f.buddy_res, m.stable_id, m.item_type from tig_ma_msgs m "
					+ "inner join tig_ma_jids o on o.jid_id = m.owner_id "
					+ "inner join tig_ma_jids b on b.jid_id = m.buddy_id "
					+ "inner join tig_ua_for f on f.owner_id = m.owner_id and f.stable_id = m.stable_id "
					+ "where o.jid_sha1 = ? and m.offline >= 1";
			PreparedStatement st = conn.prepareStatement(query);
			st.setString(1, sha1OfLower(jid));
			ResultSet res = st.executeQuery();
			result[0] = res;
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Deletes the owner's offline data, either all of it or only the given ids. An owner not found
	 * by getJidId returns quietly with nothing deleted. The tig_ua_for rows go first, then the
	 * tig_ma_msgs rows with offline 1 or more, and both statements use the same id filter.
	 */
	public static void for_RemoveMessages(String jid, String ids) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			Long jidId = getJidId(BareJID.bareJIDInstanceNS(jid), sha1OfLower(jid));
			if (jidId == null) {
				return;
			}
			List<String> idList = ids == null ? null : parseIdList(ids);
			String query = "delete from tig_ua_for where owner_id = ?";
			if (idList != null) {
				query = query+" and stable_id in ("+idPlaceholders(idList)+")";
			}
			PreparedStatement st = conn.prepareStatement(query);
			st.setLong(1, jidId);
			if (idList != null) {
				setIds(st, 2, idList);
			}
			st.executeUpdate();

			// The marker list is rebuilt and rebound because the second statement is a new
			// PreparedStatement with its own parameters.
			query = "delete from tig_ma_msgs where offline >= 1 and owner_id = ?";
			if (idList != null) {
				query = query+" and stable_id in ("+idPlaceholders(idList)+")";
			}
			st = conn.prepareStatement(query);
			st.setLong(1, jidId);
			if (idList != null) {
				setIds(st, 2, idList);
			}
			st.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Clears the owner's offline state in three ordered steps, each limited to the parsed ids when
	 * ids is non-null. First, the tig_ua_for rows are removed. Second, rows with offline = 2,
	 * which the query methods treat as temporary and never return, are deleted. Third, rows with
	 * offline = 1 are set to 0, so they stay in the archive but drop out of the for_ queries,
	 * which require offline of 1 or more.
	 */
	public static void for_UnmarkOfflineMessages(String jid, String ids) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			Long jidId = getJidId(BareJID.bareJIDInstanceNS(jid), sha1OfLower(jid));
			if (jidId == null) {
				return;
			}
			List<String> idList = ids == null ? null : parseIdList(ids);
			String query = "delete from tig_ua_for where owner_id = ?";
			if (idList != null) {
				query = query+" and stable_id in ("+idPlaceholders(idList)+")";
			}
			PreparedStatement st = conn.prepareStatement(query);
			st.setLong(1, jidId);
			if (idList != null) {
				setIds(st, 2, idList);
			}
			st.executeUpdate();

			query = "delete from tig_ma_msgs  where offline = 2 and owner_id = ?";
			if (idList != null) {
				query = query+" and stable_id in ("+idPlaceholders(idList)+")";
			}
			st = conn.prepareStatement(query);
			st.setLong(1, jidId);
			if (idList != null) {
				setIds(st, 2, idList);
			}
			st.executeUpdate();

			query = "update tig_ma_msgs set offline = 0 where offline = 1 and owner_id = ?";
			if (idList != null) {
				query = query+" and stable_id in ("+idPlaceholders(idList)+")";
			}
			st = conn.prepareStatement(query);
			st.setLong(1, jidId);
			if (idList != null) {
				setIds(st, 2, idList);
			}
			st.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Returns one page of collections. A collection is one row per calendar day and buddy, and
	 * also per type bucket when byType is 1; each row has the earliest ts, the buddy jid and the
	 * type. With byType 1, item_type 2 maps to 2 and every other type maps to 0; otherwise type is
	 * always 0. byType, max and offset are unboxed and must be non-null.
	 */
	public static void getCollections(String ownerJid, String buddyJid, Timestamp after, Timestamp before, String startsWith, String contains, 
			Integer byType, Integer paramGroupType, Integer offline, Integer max, Integer offset, ResultSet[] result) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			StringBuilder sb = new StringBuilder();

			sb.append("select min(m.ts), b.jid");
			if (byType == 1) {
				sb.append(", case when m.item_type = 2 then 2 else 0 end as \"type\"");
			} else {
				sb.append(", 0 as \"type\"");
			}
			
			sb.append(" from tig_ma_msgs m inner join tig_ma_jids o on m.owner_id = o.jid_id inner join tig_ma_jids b on b.jid_id = m.buddy_id where "
					+ " o.jid_sha1 = ?");
			if (buddyJid != null) {
				sb.append(" and b.jid_sha1 = ?");
			}
			
			// Only rows with is_ref 0 or 1 are counted; addItem writes only these two values.
			sb.append(" and (m.is_ref = 0 or m.is_ref = 1)");
			if (after != null) {
				sb.append(" and m.ts >= ?");
			}
			if (before != null) {
				sb.append(" and m.ts <= ?");
			}
			if (paramGroupType != null) {
				// A group type of 0 matches item types 0, 1 and 2, with the marker bound to 0. Any
				// other value matches that item type exactly; for example, 2 gives "m.item_type =
				// ?" bound to 2.
				if (paramGroupType == 0) {
					sb.append(" and m.item_type IN (?,1,2)");
				}
				else {
					sb.append(" and m.item_type = ?");
				}
			}
			if (offline != null) {
				sb.append(" and m.offline = ?");
			}
			
			// we should never return temporary items
			sb.append(" and m.offline <> 2");
			
			// The inherited builders append the tag and contains conditions; no parameters are
			// bound for them below.
			appendTagsQuery(sb, startsWith);
			appendContainsQuery(sb, contains);
				
			if (byType == 1) {
				// The grouping repeats the type case expression so that the selected "type" column
				// is a grouping key. Grouping by date(m.ts) splits one buddy's messages into one
				// collection per day.
				sb.append(" group by date(m.ts), m.buddy_id, b.jid, case when m.item_type = 2 then 2 else 0 end");
			} 
			else {
				sb.append(" group by date(m.ts), m.buddy_id, b.jid");
			}
			
			sb.append(" order by min(m.ts), b.jid");
			
			// Derby paging: the skip count (offset) and the page size (max) are bound as the last
			// two parameters.
			sb.append(" offset ? rows fetch next ? rows only");
			
			// The binding order mirrors the appends above: owner, then buddy, after, before, group
			// type and offline, each only when present.
			int idx = 0;
			PreparedStatement st = conn.prepareStatement(sb.toString());
			st.setString(++idx, sha1OfLower(ownerJid));
			if (buddyJid != null) {
				st.setString(++idx, sha1OfLower(buddyJid));
			}
			if (after != null) {
				st.setTimestamp(++idx, after);
			}
			if (before != null) {
				st.setTimestamp(++idx, before);
			}
			if (paramGroupType != null) {
				st.setShort(++idx, paramGroupType.shortValue());
			}
			if (offline != null) {
				st.setInt(++idx, offline);
			}
			st.setInt(++idx, offset);
			st.setInt(++idx, max);

			ResultSet res = st.executeQuery();
			result[0] = res;
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}		
	}	
	
	/**
	 * Counts the groups that getCollections would return for the same filters, by wrapping the
	 * grouped select in count(1), without paging. When byType is not 1, the type column is a null
	 * varchar, which does not change the count.
	 */
	public static void getCollectionsCount(String ownerJid, String buddyJid, Timestamp after, Timestamp before, String startsWith, String contains,
			Integer byType, Integer paramGroupType, Integer offline, ResultSet[] result) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			StringBuilder sb = new StringBuilder();

			sb.append("select count(1) from (");
			sb.append("select min(m.ts), b.jid");
			if (byType == 1) {
				sb.append(", case when m.item_type = 2 then 2 else 0 end as \"type\"");
			} else {
				// This literal only fills the column; it never affects the grouping or the count.
				sb.append(", cast(null as varchar(20)) as \"type\"");
			}
			
			sb.append(" from tig_ma_msgs m inner join tig_ma_jids o on m.owner_id = o.jid_id inner join tig_ma_jids b on b.jid_id = m.buddy_id where "
					+ " o.jid_sha1 = ?");
			if (buddyJid != null) {
				sb.append(" and b.jid_sha1 = ?");
			}
			sb.append(" and (m.is_ref = 0 or m.is_ref = 1)");
			if (after != null) {
				sb.append(" and m.ts >= ?");
			}
			if (before != null) {
				sb.append(" and m.ts <= ?");
			}
			if (paramGroupType != null) {
				if (paramGroupType == 0) {
					sb.append(" and m.item_type IN (?,1,2)");
				}
				else {
					sb.append(" and m.item_type = ?");
				}
			}
			if (offline != null) {
				sb.append(" and m.offline = ?");
			}
			
			// we should never return temporary items
			sb.append(" and m.offline <> 2");			
			
			appendTagsQuery(sb, startsWith);
			appendContainsQuery(sb, contains);
			
			if (byType == 1) {
				sb.append(" group by date(m.ts), m.buddy_id, b.jid, case when m.item_type = 2 then 2 else 0 end");
			}
			else {
				sb.append(" group by date(m.ts), m.buddy_id, b.jid");
			}

			sb.append(") x");

			int idx = 0;
			PreparedStatement st = conn.prepareStatement(sb.toString());
			st.setString(++idx, sha1OfLower(ownerJid));
			if (buddyJid != null) {
				st.setString(++idx, sha1OfLower(buddyJid));
			}
			if (after != null) {
				st.setTimestamp(++idx, after);
			}
			if (before != null) {
				st.setTimestamp(++idx, before);
			}
			if (paramGroupType != null) {
				st.setShort(++idx, paramGroupType.shortValue());
			}
			if (offline != null) {
				st.setInt(++idx, offline);
			}
			
			ResultSet res = st.executeQuery();
			result[0] = res;
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}		
	}
		
	/**
	 * Finds the 1-based position of the item with stable id uid among the filtered items, ordered
	 * by ts. The filters are those of getItems and getItemsCount. With queryType 1, referenced
	 * rows (is_ref 1) are included; any other queryType keeps only is_ref 0. The rows are scanned
	 * in Java until the stable id equals uid, so uid must be non-null.
	 */
	public static void getItemPosition(String ownerJid, String buddyJid, Timestamp after, Timestamp before, short queryType, String startsWith, String contains, 
			String uid, Integer paramGroupType, Integer offline, ResultSet[] result) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			StringBuilder sb = new StringBuilder();

			sb.append("select m.stable_id, row_number() over () as position"
					+ " from tig_ma_msgs m "
					+ "inner join tig_ma_jids o on m.owner_id = o.jid_id "
					+ "inner join tig_ma_jids b on b.jid_id = m.buddy_id "
					+ "where  o.jid_sha1 = ?");
			if (buddyJid != null) {
				sb.append(" and b.jid_sha1 = ?");
			}

			if (queryType == 1) {
				sb.append(" and (m.is_ref = 0 or m.is_ref = 1)"); // only show references for end points or referenced messages for context
			}
			else {
				sb.append(" and (m.is_ref = 0)"); // show only end points for none context
			}
			if (after != null) {
				sb.append(" and m.ts >= ?");
			}
			if (before != null) {
				sb.append(" and m.ts <= ?");
			}
			if (paramGroupType != null) {
				if (paramGroupType == 0) {
					sb.append(" and m.item_type IN (?,1,2)");
				}
				else {
					sb.append(" and m.item_type = ?");
				}
			}
			if (offline != null) {
				sb.append(" and m.offline = ?");
			}
			
			// we should never return temporary items
			sb.append(" and m.offline <> 2");			
			
			appendTagsQuery(sb, startsWith);
			appendContainsQuery(sb, contains);
			
			sb.append(" order by m.ts");
			
			int idx = 0;
			PreparedStatement st = conn.prepareStatement(sb.toString());
			st.setString(++idx, sha1OfLower(ownerJid));
			if (buddyJid != null) {
				st.setString(++idx, sha1OfLower(buddyJid));
			}
			if (after != null) {
				st.setTimestamp(++idx, after);
			}
			if (before != null) {
				st.setTimestamp(++idx, before);
			}
			if (paramGroupType != null) {
				st.setShort(++idx, paramGroupType.shortValue());
			}
			if (offline != null) {
				st.setInt(++idx, offline);
			}

			// Zero means not found, because row_number starts at 1.
			int position = 0;

			ResultSet res = st.executeQuery();
			while(res.next()) {
				String idStable = res.getString(1);

				if (uid.equals(idStable)) {
					position = res.getInt(2);
					break;
				}
			}
			// The scan result is closed before the one-row answer is prepared on the same
			// connection.
			res.close();

			// The position is concatenated as an int literal. Position 7 gives "select 7 as
			// position from SYSIBM.SYSDUMMY1 where 7 <> 0", which returns one row; position 0
			// makes the condition false, so a missing uid yields an empty result set instead of a
			// row holding 0.
			st = conn.prepareStatement("select " + position + " as position from SYSIBM.SYSDUMMY1 where " + position + " <> 0");
			res = st.executeQuery();
			result[0] = res;
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}
	}

	/**
	 * Returns one page of items ordered by ts: message, timestamp, buddy jid, stable id,
	 * referenced stable id and item type. It uses the same filters and ordering as getItemPosition
	 * and getItemsCount. offset and max are bound last and must be non-null.
	 */
	public static void getItems(String ownerJid, String buddyJid, Timestamp after, Timestamp before, short queryType, String startsWith, String contains,
			Integer paramGroupType, Integer offline, Integer max, Integer offset, ResultSet[] result) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			StringBuilder sb = new StringBuilder();

			sb.append("select m.msg, m.ts, b.jid, m.stable_id, m.ref_stable_id, m.item_type"
					+ " from tig_ma_msgs m "
					+ "inner join tig_ma_jids o on m.owner_id = o.jid_id "
					+ "inner join tig_ma_jids b on b.jid_id = m.buddy_id "
					+ "where  o.jid_sha1 = ?");
			if (buddyJid != null) {
				sb.append(" and b.jid_sha1 = ?");
			}

			if (queryType == 1) {
				sb.append(" and (m.is_ref = 0 or m.is_ref = 1)"); // only show references for end points or referenced messages for context
			}
			else {
				sb.append(" and (m.is_ref = 0)"); // show only end points for none context
			}
			if (after != null) {
				sb.append(" and m.ts >= ?");
			}
			if (before != null) {
				sb.append(" and m.ts <= ?");
			}
			if (paramGroupType != null) {
				if (paramGroupType == 0) {
					sb.append(" and m.item_type IN (?,1,2)");
				}
				else {
					sb.append(" and m.item_type = ?");
				}
			}
			if (offline != null) {
				sb.append(" and m.offline = ?");
			}
			
			// we should never return temporary items
			sb.append(" and m.offline <> 2");			
			
			appendTagsQuery(sb, startsWith);
			appendContainsQuery(sb, contains);
			
			sb.append(" order by m.ts");

			sb.append(" offset ? rows fetch next ? rows only");
			
			int idx = 0;
			PreparedStatement st = conn.prepareStatement(sb.toString());
			st.setString(++idx, sha1OfLower(ownerJid));
			if (buddyJid != null) {
				st.setString(++idx, sha1OfLower(buddyJid));
			}
			if (after != null) {
				st.setTimestamp(++idx, after);
			}
			if (before != null) {
				st.setTimestamp(++idx, before);
			}
			if (paramGroupType != null) {
				st.setShort(++idx, paramGroupType.shortValue());
			}
			if (offline != null) {
				st.setInt(++idx, offline);
			}

			st.setInt(++idx, offset);
			st.setInt(++idx, max);
						
			ResultSet res = st.executeQuery();
			result[0] = res;
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}		
	}	
	
	/**
	 * Counts the rows that getItems would page through for the same filters, with no ordering or
	 * paging.
	 */
	public static void getItemsCount(String ownerJid, String buddyJid, Timestamp after, Timestamp before, short queryType, String startsWith, String contains,
			Integer paramGroupType, Integer offline, ResultSet[] result) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			StringBuilder sb = new StringBuilder();

			sb.append("select count(1) from tig_ma_msgs m inner join tig_ma_jids o on m.owner_id = o.jid_id inner join tig_ma_jids b on b.jid_id = m.buddy_id where "
					+ " o.jid_sha1 = ?");
			if (buddyJid != null) {
				sb.append(" and b.jid_sha1 = ?");
			}
			if (queryType == 1) {
				sb.append(" and (m.is_ref = 0 or m.is_ref = 1)");
			}
			else {
				sb.append(" and (m.is_ref = 0)");
			}
			if (after != null) {
				sb.append(" and m.ts >= ?");
			}
			if (before != null) {
				sb.append(" and m.ts <= ?");
			}
			if (paramGroupType != null) {
				if (paramGroupType == 0) {
					sb.append(" and m.item_type IN (?,1,2)");
				}
				else {
					sb.append(" and m.item_type = ?");
				}
			}
			if (offline != null) {
				sb.append(" and m.offline = ?");
			}
			
			// we should never return temporary items
			sb.append(" and m.offline <> 2");			

			appendTagsQuery(sb, startsWith);
			appendContainsQuery(sb, contains);
			
			int idx = 0;
			PreparedStatement st = conn.prepareStatement(sb.toString());
			st.setString(++idx, sha1OfLower(ownerJid));
			if (buddyJid != null) {
				st.setString(++idx, sha1OfLower(buddyJid));
			}
			if (after != null) {
				st.setTimestamp(++idx, after);
			}
			if (before != null) {
				st.setTimestamp(++idx, before);
			}
			if (paramGroupType != null) {
				st.setShort(++idx, paramGroupType.shortValue());
			}
			if (offline != null) {
				st.setInt(++idx, offline);
			}

			ResultSet res = st.executeQuery();
			result[0] = res;
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}		
	}
	
	/**
	 * Returns the owner's most recent entry per buddy, newest first with paging, keeping only
	 * entries that pass the type flags. x1 tags each call row (item_type 132) with a condition
	 * derived from its tig_ua_jingle row. x then keeps the latest ts per buddy among the passing
	 * rows. x2 maps that ts back to a stable id; on a ts tie, NOT EXISTS keeps the highest
	 * stable_id, so each buddy gives one row. The outer query adds the buddy jid, recomputes the
	 * condition and measures duration against the session-accept message that shares the sid.
	 */
	public static void queryRecent(String ownerJid, java.sql.Timestamp after, java.sql.Timestamp before, Integer type_chat, Integer type_groupchat, Integer type_call, Integer call_type_success, Integer call_type_missed, Integer call_type_canceled, Integer max, Integer offset, ResultSet[] result) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
	    	String query = 
	"select b2.jid, m2.ts, m2.msg, m2.item_type, " 
	+ "  case "
	+ " when m2.item_type <> 132 then null "
	+ "   when j2.action='session-accept' or (j2.action='session-terminate' and j2.reason = 'success') then 'success' "
	+ "   when j2.offline = 1 "
	+ "    or (j2.action = 'session-terminate' and ("
	+ "      j2.reason = 'busy' or j2.reason = 'timeout' "
	+ "     or j2.reason = 'failed-application' "
	+ "     or (j2.reason = 'cancel' and j2.direction = 1 and ac.stable_id is null)" // if we are "callee" and "accept" is missing then do not compare timestamps
	+ "     )) "
	+ "    or j2.action = 'session-initiate' then 'missed' "
	+ "   else 'canceled' "
	+ "  end as condition, "
	+ "  m2.stable_id, "
	+ "  {fn timestampdiff(SQL_TSI_FRAC_SECOND, ac.ts, m2.ts)} as duration "
	+ "from ( "
	
	+"select x2.owner_id, x2.stable_id from ( "
		+ "select x1.owner_id, x1.buddy_id, max(x1.ts) as ts from " 
		+ " (select "
			+ "  m1.stable_id, m1.owner_id, m1.buddy_id, m1.ts, m1.item_type, "
			+ "  case "
			+ "   when m1.item_type <> 132 then null "
			+ "   when j1.action='session-accept' or (j1.action='session-terminate' and j1.reason = 'success') then 'success' "
			+ "   when j1.offline = 1 "
			+ "    or (j1.action = 'session-terminate' and ("
			+ "      j1.reason = 'busy' or j1.reason = 'timeout' "
			+ "     or j1.reason = 'failed-application' "
			+ "     or (j1.reason = 'cancel' and j1.direction = 1 and "  // if we are "callee" and "accept" is missing then do not compare timestamps
			+ "     not exists(select 1 from tig_ma_msgs m0 inner join tig_ua_jingle j0 on j0.owner_id = m0.owner_id and j0.stable_id = m0.stable_id where m0.owner_id = m1.owner_id and m0.buddy_id = m1.buddy_id and j0.sid = j1.sid and j0.action = 'session-accept' and m0.ts < m1.ts))" 
			+ "     )) "
			+ "    or j1.action = 'session-initiate' then 'missed' "
			+ "   else 'canceled' " 
			+ "  end as condition "
			+ " from tig_ma_msgs m1 left join tig_ua_jingle j1 on j1.owner_id = m1.owner_id and j1.stable_id = m1.stable_id "
			+ "where m1.owner_id = (select jid_id from tig_ma_jids where jid = ?) " // 0
			+ "     and (? is null or ts >= ?) " // 1, 2
			+ "     and (? is null or ts <= ?) " // 3, 4
			+ "\t and m1.offline <> 2 "
			+ " ) as x1 where " 
			+ " (1=? and x1.item_type = 1) " // 5 
			+ " or (1=? and x1.item_type = 2) " // 6
			+ " or (1=? and x1.item_type = 132 and (" // 7
			+ "   (1=? and x1.condition = 'success') " // 8
			+ "  or (1=? and x1.condition = 'missed') " // 9
			+ "  or (1=? and x1.condition = 'canceled')" // 10
			+ "  )) "
			+ " group by x1.owner_id, x1.buddy_id "  
		+ ") as x inner join tig_ma_msgs x2 on x2.owner_id = x.owner_id and x2.buddy_id = x.buddy_id and x2.ts = x.ts and not exists (select 1 from tig_ma_msgs x3 where x3.owner_id = x2.owner_id and x3.buddy_id = x2.buddy_id and x3.ts = x2.ts and x3.stable_id > x2.stable_id) " 

+") as y inner join tig_ma_msgs m2 on m2.owner_id = y.owner_id and m2.stable_id = y.stable_id inner join tig_ma_jids b2 on b2.jid_id = m2.buddy_id "
+ "left join tig_ua_jingle j2 on j2.owner_id = m2.owner_id and j2.stable_id = m2.stable_id "
+ "left join tig_ua_jingle acj on acj.owner_id = m2.owner_id and acj.sid = j2.sid and acj.action = 'session-accept' "
+ "left outer join tig_ma_msgs ac on ac.owner_id = m2.owner_id and ac.stable_id = acj.stable_id and ac.buddy_id = m2.buddy_id "
+ "order by m2.ts desc offset ? rows fetch next ? rows only";

	    	// The owner is matched on the jid column directly, not on jid_sha1. The zero-based
	    	// markers in the SQL are one lower than these JDBC indices. after and before are each
	    	// bound twice so that "? is null or ts >= ?" turns into true when the bound is null.
	    	// Each flag includes its category only when it equals 1. For example, chat 1,
	    	// groupchat 0, call 1 and only missed 1 keep item_type 1 rows plus missed calls.
	    	PreparedStatement ps = conn.prepareStatement(query);
	    	ps.setString(1, ownerJid);
	    	ps.setTimestamp(2, after);
	    	ps.setTimestamp(3, after);
	    	ps.setTimestamp(4, before);
	    	ps.setTimestamp(5, before);
	    	ps.setInt(6, type_chat);
	    	ps.setInt(7, type_groupchat);
	    	ps.setInt(8, type_call);
	    	ps.setInt(9, call_type_success);
	    	ps.setInt(10, call_type_missed);
	    	ps.setInt(11, call_type_canceled);
	    	// Paging is bound last: offset at 12 and max at 13.
	    	ps.setInt(12, offset);
	    	ps.setInt(13, max);
	    	result[0] = ps.executeQuery();
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Counts the buddies that have at least one entry passing the same filters as queryRecent,
	 * with no paging. The rows joined back from x2 are grouped again by owner and buddy, so
	 * several messages sharing the latest ts still count once; the outer count(1) then gives the
	 * number of buddies.
	 */
	public static void queryRecentCount(String ownerJid, java.sql.Timestamp after, Timestamp before, Integer type_chat, Integer type_groupchat,
			Integer type_call, Integer call_type_success, Integer call_type_missed, Integer call_type_canceled, ResultSet[] result) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
	    	String query = 
"select count(1) from ( "
+ "select max(x2.ts) as ts from ( "
		+ "select x1.owner_id, x1.buddy_id, max(x1.ts) as ts from " 
		+ " (select "
			+ "  m1.stable_id, m1.owner_id, m1.buddy_id, m1.ts, m1.item_type, "
			+ "  case "
			+ "   when m1.item_type <> 132 then null "
			+ "   when j1.action='session-accept' or (j1.action='session-terminate' and j1.reason = 'success') then 'success' "
			+ "   when j1.offline = 1 "
			+ "    or (j1.action = 'session-terminate' and ("
			+ "      j1.reason = 'busy' or j1.reason = 'timeout' "
			+ "     or j1.reason = 'failed-application' "
			+ "     or (j1.reason = 'cancel' and j1.direction = 1 and "  // if we are "callee" and "accept" is missing then do not compare timestamps
			+ "not exists(select 1 from tig_ma_msgs m0 inner join tig_ua_jingle j0 on j0.owner_id = m0.owner_id and j0.stable_id = m0.stable_id where m0.owner_id = m1.owner_id and m0.buddy_id = m1.buddy_id and j0.sid = j1.sid and j0.action = 'session-accept' and m0.ts < m1.ts))" 
			+ "     )) "
			+ "    or j1.action = 'session-initiate' then 'missed' "
			+ "   else 'canceled' " 
			+ "  end as condition "
			+ " from tig_ma_msgs m1 left join tig_ua_jingle j1 on j1.owner_id = m1.owner_id and j1.stable_id = m1.stable_id " 
			+ " where m1.owner_id = (select jid_id from tig_ma_jids where jid = ?) " // 0
			+ " and (? is null or ts >= ?) " // 1, 2
			+ " and (? is null or ts <= ?) " // 3, 4
			+ " and m1.offline <> 2 "
			+ " ) as x1 where " 
			+ " (1=? and x1.item_type = 1) " // 5 
			+ " or (1=? and x1.item_type = 2) " // 6
			+ " or (1=? and x1.item_type = 132 and (" // 7
			+ "   (1=? and x1.condition = 'success') " // 8
			+ "  or (1=? and x1.condition = 'missed') " // 9
			+ "  or (1=? and x1.condition = 'canceled')" // 10
			+ "  )) "
			+ "group by x1.owner_id, x1.buddy_id " 
		+ ") as x inner join tig_ma_msgs x2 on x2.owner_id = x.owner_id and x2.buddy_id = x.buddy_id and x2.ts = x.ts "
		+ "group by x.owner_id, x.buddy_id " 
+ ") as y";
	    	PreparedStatement ps = conn.prepareStatement(query);
	    	ps.setString(1, ownerJid);
	    	ps.setTimestamp(2, after);
	    	ps.setTimestamp(3, after);
	    	ps.setTimestamp(4, before);
	    	ps.setTimestamp(5, before);
	    	ps.setInt(6, type_chat);
	    	ps.setInt(7, type_groupchat);
	    	ps.setInt(8, type_call);
	    	ps.setInt(9, call_type_success);
	    	ps.setInt(10, call_type_missed);
	    	ps.setInt(11, call_type_canceled);
	    	result[0] = ps.executeQuery();
    	} finally {
    		conn.close();
    	}
	}
	
	/**
	 * Inserts one file metadata row, keyed by owner id and stable id, as a plain values insert.
	 * size is optional: setLong cannot take null, so a null size is written as SQL NULL of type
	 * BIGINT.
	 */
	public static void fm_AddItem(String ownerJid, String stableId, String urlHash, String url, String mediaType, String name, String description, Long size) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			long owner_id = ensureJid(ownerJid);

			String query = "insert into tig_ua_file_metadata "
					+ "(owner_id, stable_id, url_hash, url, media_type, name, description, size) values "
					+ "(?, ?, ?, ?, ?, ?, ?, ?)";
			PreparedStatement st = conn.prepareStatement(query);
			int idx = 0;
			st.setLong(++idx, owner_id);
			st.setString(++idx, stableId);
			st.setString(++idx, urlHash);
			st.setString(++idx, url);
			st.setString(++idx, mediaType);
			st.setString(++idx, name);
			st.setString(++idx, description);
			if (size != null) {
				st.setLong(++idx, size);
			}
			else {
				st.setNull(++idx, Types.BIGINT);
			}
			st.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}		
	}
	
	/**
	 * Returns one page of file items, ordered by message ts. Each item is joined to its message,
	 * owner and buddy rows. Every filter is optional, and "where 1=1" lets each one be appended
	 * with "and". Owner and buddy are matched on jid_sha1; the domain is compared exactly on the
	 * quoted "domain" column. offset and max are unboxed and must be non-null.
	 */
	public static void fm_QueryItems(String domain, String ownerJid, String buddyJid, Timestamp after, Timestamp before, String contains, String mediaType,
			Long sizeBelow, Long sizeAbove, Integer max, Integer offset, ResultSet[] result) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select o.jid, b.jid, m.ts, m.stable_id, fm.url, fm.media_type, fm.name, fm.description, fm.size from tig_ma_msgs m "
					+ "inner join tig_ma_jids o on o.jid_id = m.owner_id "
					+ "inner join tig_ma_jids b on b.jid_id = m.buddy_id "
					+ "inner join tig_ua_file_metadata fm on fm.owner_id = m.owner_id and fm.stable_id = m.stable_id where 1=1");
			if (domain != null) {
				sb.append(" and o.\"domain\" = ?");
			}
			if (ownerJid != null) {
				sb.append(" and o.jid_sha1 = ?");
			}
			if (buddyJid != null) {
				sb.append(" and b.jid_sha1 = ?");
			}
			if (after != null) {
				sb.append(" and m.ts >= ?");
			}
			if (before != null) {
				sb.append(" and m.ts <= ?");
			}
			// Both size bounds are strict. sizeAbove 1000 with sizeBelow 5000 keeps sizes from
			// 1001 to 4999.
			if (sizeBelow != null) {
				sb.append(" and fm.size < ?");
			}
			if (sizeAbove != null) {
				sb.append(" and fm.size > ?");
			}
			if (mediaType != null) {
				sb.append(" and fm.media_type like ?");
			}
			if (contains != null) {
				sb.append(" and (fm.name like ? or fm.description like ? or fm.url like ?)");
			}
			sb.append(" order by m.ts asc").append(" offset ? rows fetch next ? rows only");
			int idx = 0;
			PreparedStatement st = conn.prepareStatement(sb.toString());
			if (domain != null) {
				st.setString(++idx, domain);
			}
			if (ownerJid != null) {
				st.setString(++idx, sha1OfLower(ownerJid));
			}
			if (buddyJid != null) {
				st.setString(++idx, sha1OfLower(buddyJid));
			}
			if (after != null) {
				st.setTimestamp(++idx, after);
			}
			if (before != null) {
				st.setTimestamp(++idx, before);
			}
			if (sizeBelow != null) {
				st.setLong(++idx, sizeBelow);
			}
			if (sizeAbove != null) {
				st.setLong(++idx, sizeAbove);
			}
			if (mediaType != null) {
				// mediaType is wrapped in % signs for a substring LIKE. Any % or _ in the caller's
				// text also acts as a wildcard.
				st.setString(++idx, "%"+mediaType+"%");
			}
			// The same contains pattern is bound three times, once each for name, description and
			// url, matching the three markers appended above.
			if (contains != null) {
				String filter = "%"+contains+"%";
				st.setString(++idx, filter);
				st.setString(++idx, filter);
				st.setString(++idx, filter);
			}
			st.setInt(++idx, offset);
			st.setInt(++idx, max);
			result[0] = st.executeQuery();
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Counts the file items that fm_QueryItems would return for the same filters, without paging.
	 * beforeItemId further limits the count to items older than the message with that stable id.
	 * That message is looked up under the same owner hash when ownerJid is given.
	 */
	public static void fm_QueryItemsCount(String domain, String ownerJid, String buddyJid, Timestamp after, Timestamp before, String contains, String mediaType, 
			Long sizeBelow, Long sizeAbove, String beforeItemId, ResultSet[] result) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select count(1) from tig_ma_msgs m "
					+ "inner join tig_ma_jids o on o.jid_id = m.owner_id "
					+ "inner join tig_ma_jids b on b.jid_id = m.buddy_id "
					+ "inner join tig_ua_file_metadata fm on fm.owner_id = m.owner_id and fm.stable_id = m.stable_id where 1=1");
			if (domain != null) {
				sb.append(" and o.\"domain\" = ?");
			}
			if (ownerJid != null) {
				sb.append(" and o.jid_sha1 = ?");
			}
			if (buddyJid != null) {
				sb.append(" and b.jid_sha1 = ?");
			}
			if (after != null) {
				sb.append(" and m.ts >= ?");
			}
			if (before != null) {
				sb.append(" and m.ts <= ?");
			}
			if (sizeBelow != null) {
				sb.append(" and fm.size < ?");
			}
			if (sizeAbove != null) {
				sb.append(" and fm.size > ?");
			}
			if (mediaType != null) {
				sb.append(" and fm.media_type like ?");
			}
			if (contains != null) {
				sb.append(" and (fm.name like ? or fm.description like ? or fm.url like ?)");
			}
			if (beforeItemId != null) {
				// The scalar subquery yields that message's ts. If no message has the id, the
				// comparison is with NULL and the count is 0.
				sb.append(" and m.ts < (select ts from tig_ma_msgs m1 inner join tig_ma_jids o1 on m1.owner_id = o1.jid_id where 1=1");
				if (ownerJid != null) {
					sb.append(" and o1.jid_sha1 = ?");
				}
				sb.append(" and m1.stable_id = ?)");
			}
			int idx = 0;
			PreparedStatement st = conn.prepareStatement(sb.toString());
			if (domain != null) {
				st.setString(++idx, domain);
			}
			if (ownerJid != null) {
				st.setString(++idx, sha1OfLower(ownerJid));
			}
			if (buddyJid != null) {
				st.setString(++idx, sha1OfLower(buddyJid));
			}
			if (after != null) {
				st.setTimestamp(++idx, after);
			}
			if (before != null) {
				st.setTimestamp(++idx, before);
			}
			if (sizeBelow != null) {
				st.setLong(++idx, sizeBelow);
			}
			if (sizeAbove != null) {
				st.setLong(++idx, sizeAbove);
			}
			if (mediaType != null) {
				st.setString(++idx, "%"+mediaType+"%");
			}
			if (contains != null) {
				String filter = "%"+contains+"%";
				st.setString(++idx, filter);
				st.setString(++idx, filter);
				st.setString(++idx, filter);
			}			
			// The subquery's markers come last in the SQL, so they are bound after the contains
			// patterns: first the owner hash again, if present, then the stable id.
			if (beforeItemId != null) {
				if (ownerJid != null) {
					st.setString(++idx, sha1OfLower(ownerJid));
				}
				st.setString(++idx, beforeItemId);
			}
			result[0] = st.executeQuery();
		} catch (SQLException e) {
			throw e;
		} finally {
			conn.close();
		}
	}
	
}
