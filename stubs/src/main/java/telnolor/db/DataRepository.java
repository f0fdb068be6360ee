// Stand-in for the host server's JDBC data source: one connection, with calls prepared once
// under a key and handed out by that key.
package telnolor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import telnolor.xmpp.jid.BareJID;

public class DataRepository implements DataSource {

	private final String uri;
	private final Connection connection;
	private final Map<String, PreparedStatement> statements = new HashMap<>();

	public DataRepository(String uri) throws SQLException {
		this.uri = uri;
		this.connection = DriverManager.getConnection(uri);
	}

	@Override
	public String getResourceUri() {
		return uri;
	}

	public synchronized void initPreparedStatement(String key, String query) throws SQLException {
		if (!statements.containsKey(key)) {
			statements.put(key, connection.prepareCall(query));
		}
	}

	public synchronized PreparedStatement getPreparedStatement(BareJID jid, String key) throws SQLException {
		PreparedStatement stmt = statements.get(key);
		if (stmt == null) {
			throw new SQLException("No statement prepared under " + key);
		}
		return stmt;
	}

	public void release(Statement stmt, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException ignored) {
		}
	}

	public void setTimestamp(PreparedStatement stmt, int index, Timestamp timestamp) throws SQLException {
		stmt.setTimestamp(index, timestamp);
	}

	public Timestamp getTimestamp(ResultSet rs, int index) throws SQLException {
		return rs.getTimestamp(index);
	}
}
