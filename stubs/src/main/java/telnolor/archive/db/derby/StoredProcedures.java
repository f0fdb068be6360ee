// Stand-in for the message-archiving module's Derby procedure helpers: the JID table and the
// tag and text filters (the stand-in parser reads no tags or text to search for, so only none is
// accepted).
package telnolor.archive.db.derby;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import telnolor.util.Algorithms;
import telnolor.xmpp.jid.BareJID;

public class StoredProcedures {

	/**
	 * The id of the JID in tig_ma_jids, added when missing.
	 */
	protected static long ensureJid(String jid) throws SQLException {
		String sha1 = sha1OfLower(jid);
		Long id = getJidId(BareJID.bareJIDInstanceNS(jid), sha1);
		if (id == null) {
			Connection conn = DriverManager.getConnection("jdbc:default:connection");
			PreparedStatement st = conn.prepareStatement("insert into tig_ma_jids (jid, jid_sha1, \"domain\") values (?, ?, ?)");
			st.setString(1, jid);
			st.setString(2, sha1);
			st.setString(3, BareJID.bareJIDInstanceNS(jid).getDomain());
			st.executeUpdate();
			id = getJidId(BareJID.bareJIDInstanceNS(jid), sha1);
		}
		return id;
	}

	/**
	 * Null when the JID is not in tig_ma_jids.
	 */
	protected static Long getJidId(BareJID jid, String jidSha1) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		PreparedStatement st = conn.prepareStatement("select jid_id from tig_ma_jids where jid_sha1 = ?");
		st.setString(1, jidSha1);
		try (ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getLong(1) : null;
		}
	}

	protected static String sha1OfLower(String value) throws SQLException {
		try {
			return Algorithms.bytesToHex(MessageDigest.getInstance("SHA-1")
												 .digest(value.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new SQLException(e);
		}
	}

	protected static void appendTagsQuery(StringBuilder sb, String tags) throws SQLException {
		if (tags != null) {
			throw new SQLException("Filtering by tags is not supported");
		}
	}

	protected static void appendContainsQuery(StringBuilder sb, String contains) throws SQLException {
		if (contains != null) {
			throw new SQLException("Filtering by contained text is not supported");
		}
	}
}
