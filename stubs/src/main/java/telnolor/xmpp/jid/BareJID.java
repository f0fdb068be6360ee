// Stand-in for the host server's bare JID (localpart@domain); compared without case.
package telnolor.xmpp.jid;

import java.util.Locale;
import java.util.Objects;

public class BareJID {

	private final String localpart;
	private final String domain;

	BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
	}

	public static BareJID bareJIDInstanceNS(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		return at < 0 ? new BareJID(null, bare) : new BareJID(bare.substring(0, at), bare.substring(at + 1));
	}

	public String getLocalpart() {
		return localpart;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return localpart == null ? domain : localpart + "@" + domain;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BareJID && toString().toLowerCase(Locale.ROOT).equals(o.toString().toLowerCase(Locale.ROOT));
	}

	@Override
	public int hashCode() {
		return Objects.hash(toString().toLowerCase(Locale.ROOT));
	}
}
