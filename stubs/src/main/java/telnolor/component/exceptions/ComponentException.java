// Stand-in for the host server's component error: an XMPP error condition with an optional text.
package telnolor.component.exceptions;

import telnolor.xmpp.Authorization;

public class ComponentException extends Exception {

	private final Authorization errorCondition;

	public ComponentException(Authorization errorCondition) {
		this(errorCondition, null, null);
	}

	public ComponentException(Authorization errorCondition, String text) {
		this(errorCondition, text, null);
	}

	public ComponentException(Authorization errorCondition, String text, Throwable cause) {
		super(text, cause);
		this.errorCondition = errorCondition;
	}

	public Authorization getErrorCondition() {
		return errorCondition;
	}
}
