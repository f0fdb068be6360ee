/*
 * Records session logins and logouts by queuing an archive save IQ addressed to a configurable
 * component JID. The filter hook looks at resource-bind packets after they are handled and queues
 * a login event when a result carries the bound jid. The stop hook queues a logout event for
 * sessions that are not server sessions. Both hooks go through sendEvent, which stamps the current
 * UTC time and wraps a bind element into the save/chat element built by buildArchiveIq, appending
 * it to the caller's result queue.
 */
package telnolor.archive.unified.processors;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.db.NonAuthUserRepository;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.server.Iq;
import telnolor.server.Packet;
import telnolor.server.xmppsession.SessionManager;
import telnolor.util.dns.DNSResolverFactory;
import telnolor.xml.Element;
import telnolor.xmpp.NotAuthorizedException;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.XMPPPacketFilterIfc;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.XMPPStopListenerIfc;
import telnolor.xmpp.impl.annotation.AnnotatedXMPPProcessor;
import telnolor.xmpp.impl.annotation.Id;
import telnolor.xmpp.jid.JID;

@Id("login-history")
@Bean(name = "login-history", parent = SessionManager.class, active = false)
public class LoginHistory extends AnnotatedXMPPProcessor implements XMPPPacketFilterIfc, XMPPStopListenerIfc {

	protected static final String ID = "login-history";
	private static final Logger logger = Logger.getLogger(LoginHistory.class.getCanonicalName());
	private static final String archiveNamespace = "urn:xmpp:archive";
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	/**
	 * Defaults to "unified-archive" at the resolver's default host and is read on each call, so
	 * every archive IQ goes to the configured value.
	 */
	@ConfigField(desc = "Unified Archive component JID", alias = "component-jid")
	private JID componentJid = JID.jidInstanceNS("unified-archive", DNSResolverFactory.getInstance().getDefaultHost(),
												 null);

	public LoginHistory() {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public JID getComponentJid() {
		return componentJid;
	}


	@Override
	public void filter(Packet packet, XMPPResourceConnection session, NonAuthUserRepository repo,
					   Queue<Packet> results) {
		if (packet == null) {
			return;
		}
		if (session == null) {
			return;
		}
		// Packets without a bind child return without queuing anything.
		if (packet.getElement().findChildStaticStr(Iq.IQ_BIND_PATH) == null) {
			return;
		}

		String resource = session.getResource();

		// With no resource on the session, no login is recorded.
		if (resource == null) {
			return;
		}

		// a login is recorded only when some bind result carries the bound jid
		boolean bindFailed = true;
		// Every result is scanned with no early exit, and one bind result holding a jid child is
		// enough to count as success.
		for (Packet result : results) {
			Element bindResult = result.getElement().findChildStaticStr(Iq.IQ_BIND_PATH);
			if (bindResult != null) {
				if (bindResult.getChild("jid") != null) {
					bindFailed = false;
				}
			}
		}

		if (!bindFailed) {
			sendEvent(session, results, EventType.login);
		}
	}

	@Override
	public void stopped(XMPPResourceConnection session, Queue<Packet> results, Map<String, Object> settings) {
		if (session == null) {
			return;
		}

		// Server sessions get no logout event.
		if (session.isServerSession()) {
			return;
		}

		sendEvent(session, results, EventType.logout);
	}

	private void sendEvent(XMPPResourceConnection session, Queue<Packet> results, EventType type) {
		try {
			// The format ends in a literal 'Z', so it is correct only with the UTC zone set in the
			// constructor; SimpleDateFormat is not thread-safe and this instance is shared by
			// every call, so every use synchronizes on it.
			String timestamp;
			synchronized (dateFormat) {
				timestamp = dateFormat.format(new Date());
			}

			// For a logout this yields secs="0", item-type="logout", type="set".
			Element change = new Element("from", new String[]{"secs", "item-type", "type"},
										 new String[]{"0", type.name(), StanzaType.set.name()});
			// The resource is the element's text, and action repeats the event name.
			Element loginEl = new Element("bind", session.getResource());
			loginEl.addAttribute("action", type.name());
			change.addChild(loginEl);

			// The session JID is both sender and chat partner, so the entry is filed against the
			// user's own JID.
			results.offer(buildArchiveIq(session.getJID(), session.getJID(), timestamp, change));
		} catch (NotAuthorizedException ex) {
			logger.log(Level.FINE, "could not store info about login event, should not happen", ex);
		}
	}

	private Packet buildArchiveIq(JID from, JID to, String start, Element... children) {
		Element iq = new Element("iq", new String[]{"from", "to", "type", "xmlns"},
								 new String[]{from.toString(), componentJid.toString(), StanzaType.set.name(),
											  "jabber:client"});
		Element save = new Element("save", new String[]{"xmlns", "auto"}, new String[]{archiveNamespace, "true"});
		iq.addChild(save);

		// The chat start is the UTC timestamp built in sendEvent.
		Element chat = new Element("chat", new String[]{"with", "start"}, new String[]{to.toString(), start});
		save.addChild(chat);

		for (Element val : children) {
			chat.addChild(val);
		}

		// Packet addressing matches the element's from and to attributes.
		return new Iq(iq, from, componentJid);
	}

	/**
	 * Constant names are written into the stanza, so renaming one changes the output.
	 */
	private static enum EventType {
		login,
		logout;
	}
}
