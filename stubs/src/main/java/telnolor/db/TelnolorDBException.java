// Stand-in for the host server's database failure.
package telnolor.db;

public class TelnolorDBException extends Exception {

	public TelnolorDBException(String message, Throwable cause) {
		super(message, cause);
	}
}
