// Stand-in for the host server's exception for a session that is not yet authorized.
package telnolor.xmpp;

public class NotAuthorizedException extends Exception {

	public NotAuthorizedException(String message) {
		super(message);
	}
}
