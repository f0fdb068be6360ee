// Stand-in for the host server's repository failure.
package telnolor.component.exceptions;

import telnolor.db.TelnolorDBException;

public class RepositoryException extends TelnolorDBException {

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
