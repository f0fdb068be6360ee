/*
 * Plays carol's session through the host's session manager, with dave's messages sent to her bare
 * JID, and checks what lands in the archive and in the offline store. Messages sent while carol
 * has no session are stored, bind alone delivers nothing, and her initial presence triggers
 * delivery. The offline store is read through disco#info counts and disco#items nodes on the
 * offline node. Overrides switch login history, auto-archiving and the store limit per test.
 */
package telnolor.archive.unified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telnolor.archive.unified.Host.iq;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Login history and offline messages in the archive, through the host's session manager.
 */
class SessionTest {

	private static final String CAROL = "carol@example.com/pc";
	/**
	 * Binds resource pc for carol; this is answered with her full JID and archived as a login.
	 */
	private static final String BIND = "<iq type=\"set\" id=\"b\" from=\"carol@example.com\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\">"
			+ "<resource>pc</resource></bind></iq>";
	private static final String LOGOUT = "<presence type=\"unavailable\" from=\"" + CAROL + "\"/>";
	/**
	 * Initial presence: stored messages are delivered in reply to this, not to the bind.
	 */
	private static final String PRESENCE = "<presence from=\"" + CAROL + "\"/>";
	private static final String OFFLINE_NODE = "node=\"http://jabber.org/protocol/offline\"";

	private static String message(String id, String child) {
		return "<message type=\"chat\" id=\"" + id + "\" from=\"dave@example.com/tab\" to=\"carol@example.com\">" + child + "</message>";
	}

	/**
	 * Offline requests are addressed to carol's own bare JID, not to the component.
	 */
	private static String own(String type, String child) {
		return "<iq type=\"" + type + "\" id=\"o\" from=\"" + CAROL + "\" to=\"carol@example.com\">" + child + "</iq>";
	}

	private static String retrieveAny() {
		return iq(CAROL, "get", "<retrieve xmlns=\"urn:xmpp:archive\" item-type=\"any\"/>");
	}

	/**
	 * Reads number_of_messages from disco#info on the offline node as a string, so it compares
	 * directly with the expected counts. The assert fails the test when the field is missing.
	 */
	private static String count(Host host) {
		String info = host.sendOne(own("get", "<query xmlns=\"http://jabber.org/protocol/disco#info\" " + OFFLINE_NODE + "/>"));
		Matcher m = Pattern.compile("<field var=\"number_of_messages\"><value>(\\d+)</value>").matcher(info);
		assertTrue(m.find(), info);
		return m.group(1);
	}

	private static List<String> nodes(Host host) {
		String items = host.sendOne(own("get", "<query xmlns=\"http://jabber.org/protocol/disco#items\" " + OFFLINE_NODE + "/>"));
		// Nodes are 36 hex-and-dash characters, which leaves out the offline node attribute echoed
		// in the same reply.
		return Pattern.compile("node=\"([0-9a-f-]{36})\"").matcher(items).results().map(m -> m.group(1)).toList();
	}

	@Test
	void recordsLoginAndLogout() throws Exception {
		Host host = new Host();
		List<String> bound = host.send(BIND);
		assertEquals(List.of("<iq type=\"result\" id=\"b\" to=\"carol@example.com\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\">"
									 + "<jid>carol@example.com/pc</jid></bind></iq>"), bound);
		host.send(LOGOUT);
		String login = host.sendOne(iq(CAROL, "get", "<retrieve xmlns=\"urn:xmpp:archive\" item-type=\"login\"/>"));
		assertTrue(login.contains("<events xmlns=\"urn:xmpp:archive\" item-type=\"login\"><to secs=\"0\"><bind action=\"login\">pc</bind></to><set"), login);
		String logout = host.sendOne(iq(CAROL, "get", "<retrieve xmlns=\"urn:xmpp:archive\" item-type=\"logout\"/>"));
		assertTrue(logout.contains("item-type=\"logout\"><to secs=\"0\"><bind action=\"logout\">pc</bind></to><set"), logout);
	}

	@Test
	void recordsNoLoginWhenInactive() throws Exception {
		Host host = new Host("sess-man/login-history/active", "false");
		host.send(BIND, LOGOUT);
		assertFalse(host.sendOne(retrieveAny()).contains("<bind"));
	}

	@Test
	void storesForOfflineUserAndDeliversOnPresence() throws Exception {
		Host host = new Host();
		// Both messages are stored without any output. The one with only a chat state is stored
		// too, as the count of 2 after bind shows.
		assertEquals(List.of(), host.send(message("m1", "<body>You there?</body>"), message("m2", "<composing/>")));
		host.send(BIND);
		assertEquals("2", count(host));
		List<String> delivered = host.send(PRESENCE);
		assertEquals(2, delivered.size(), delivered.toString());
		// Each delivered message gains an offline element naming its node, and delivery empties
		// the store.
		assertTrue(delivered.stream().anyMatch(msg -> msg.startsWith("<message type=\"chat\" id=\"m1\" from=\"dave@example.com/tab\" to=\"carol@example.com\">"
				+ "<body>You there?</body><offline xmlns=\"http://jabber.org/protocol/offline\"><item node=")), delivered.toString());
		assertEquals("0", count(host));
		// Without the auto-archiving override, delivered offline messages do not reach the
		// archive.
		assertFalse(host.sendOne(retrieveAny()).contains("You there?"));
		List<String> online = host.send(message("m3", "<body>Now?</body>"));
		// Once carol is online, a message is passed on unchanged.
		assertEquals(List.of(message("m3", "<body>Now?</body>")), online);
	}

	@Test
	void keepsDeliveredMessagesInArchiveWhenAutoArchiving() throws Exception {
		Host host = new Host("sess-man/message-archive/auto-archiving", "true");
		host.send(message("m1", "<body>You there?</body>"), message("m2", "<composing/>"));
		String retrieved = host.sendOne(iq(CAROL, "get", "<retrieve xmlns=\"urn:xmpp:archive\" offline=\"true\"/>"));
		assertTrue(retrieved.contains("<from secs=\"0\"><body>You there?</body></from>"), retrieved);
		// The message with only a chat state is stored for delivery but never archived.
		assertFalse(retrieved.contains("composing"), retrieved);
		host.send(BIND);
		assertEquals(2, host.send(PRESENCE).size());
		assertEquals("0", count(host));
		retrieved = host.sendOne(retrieveAny());
		assertTrue(retrieved.contains("<body>You there?</body>"), retrieved);
		assertFalse(retrieved.contains("composing"), retrieved);
		// After delivery the message stays in the archive but no longer shows under offline=true.
		assertFalse(host.sendOne(iq(CAROL, "get", "<retrieve xmlns=\"urn:xmpp:archive\" offline=\"true\"/>")).contains("You there?"));
	}

	@Test
	void retrievesCountsViewsRemovesAndPurges() throws Exception {
		Host host = new Host();
		host.send(message("m1", "<body>One</body>"), message("m2", "<body>Two</body>"), message("m3", "<body>Three</body>"), BIND);
		assertEquals("3", count(host));
		List<String> nodes = nodes(host);
		assertEquals(3, nodes.size(), nodes.toString());

		List<String> viewed = host.send(own("get", "<offline xmlns=\"http://jabber.org/protocol/offline\"><item action=\"view\" node=\""
				+ nodes.get(1) + "\"/></offline>"));
		assertEquals(2, viewed.size(), viewed.toString());
		// View writes two stanzas, the first carrying the item's node, and leaves the count at 3.
		assertTrue(viewed.get(0).contains("<item node=\"" + nodes.get(1) + "\"/>"), viewed.get(0));
		assertEquals("3", count(host));

		host.send(own("set", "<offline xmlns=\"http://jabber.org/protocol/offline\"><item action=\"remove\" node=\"" + nodes.get(1) + "\"/></offline>"));
		// Remove deletes just that node.
		assertEquals("2", count(host));
		assertFalse(nodes(host).contains(nodes.get(1)));
		assertEquals(3, host.send(own("get", "<offline xmlns=\"http://jabber.org/protocol/offline\"><fetch/></offline>")).size());

		host.send(own("set", "<offline xmlns=\"http://jabber.org/protocol/offline\"><purge/></offline>"));
		assertEquals("0", count(host));
	}

	@Test
	void refusesMessagesOverStoreLimit() throws Exception {
		Host host = new Host("sess-man/offline-store/store-limit", "1");
		host.send(message("m1", "<body>One</body>"), message("m2", "<body>Two</body>"), BIND);
		// With a limit of 1 the second message is refused, which leaves one stored.
		assertEquals("1", count(host));
	}

	@Test
	void keepsDelayStampAsItemTime() throws Exception {
		Host host = new Host("sess-man/message-archive/auto-archiving", "true");
		host.send(message("m1", "<body>Late</body><delay xmlns=\"urn:xmpp:delay\" stamp=\"2026-11-30T08:00:00.000Z\"/>"));
		String list = host.sendOne(iq(CAROL, "get", "<list xmlns=\"urn:xmpp:archive\"/>"));
		// The message is archived at its delay stamp, which becomes the collection's start.
		assertTrue(list.contains("<chat with=\"dave@example.com\" start=\"2026-11-30T08:00:00.000Z\""), list);
	}
}
