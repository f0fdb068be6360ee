// Stand-in for the host server's XMPP error conditions, each with its error type.
package telnolor.xmpp;

public enum Authorization {
	BAD_REQUEST("bad-request", "modify"),
	FORBIDDEN("forbidden", "auth"),
	INTERNAL_SERVER_ERROR("internal-server-error", "wait"),
	FEATURE_NOT_IMPLEMENTED("feature-not-implemented", "cancel");

	private final String condition;
	private final String errorType;

	Authorization(String condition, String errorType) {
		this.condition = condition;
		this.errorType = errorType;
	}

	public String getCondition() {
		return condition;
	}

	public String getErrorType() {
		return errorType;
	}
}
