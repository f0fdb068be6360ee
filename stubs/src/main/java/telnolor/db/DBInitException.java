// Stand-in for the host server's data source setup failure.
package telnolor.db;

public class DBInitException extends TelnolorDBException {

	public DBInitException(String message) {
		super(message, null);
	}
}
