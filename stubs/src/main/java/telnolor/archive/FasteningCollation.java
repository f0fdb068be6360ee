// Stand-in for the message-archiving module's choice of reference rows in item queries; only the
// one that keeps them out is used here.
package telnolor.archive;

public enum FasteningCollation {
	simplified((short) 0);

	private final short value;

	FasteningCollation(short value) {
		this.value = value;
	}

	public short getValue() {
		return value;
	}
}
