/*
 * Drives the archive component end to end: each test builds a Host, feeds it save iqs made by the
 * helpers below, then sends one query and checks the text of the last stanza written back. Each
 * Host rewrites the in-memory database names of the example settings with its own run number, so
 * no test sees another's data, and overrides change only the named settings. Assertions match
 * literal substrings, so they depend on the exact attribute order and escaping of the replies.
 */
package telnolor.archive.unified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telnolor.archive.unified.Host.iq;
import static telnolor.archive.unified.Host.save;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The component's jobs through the stand-in host, and the archive rules that they rest on.
 */
class ArchiveTest {

	private static final String ALICE = "alice@example.com/phone";
	private static final String DAY = "2026-12-01T10:00:00Z";
	/**
	 * Three save iqs in one line: a chat with bob/pc holding a from and a to message, a room item
	 * typed groupchat, and a presence event with bare bob. The tests expect all four items to be
	 * stored from this one line, with each collection starting at DAY.
	 */
	private static final String CHATS = save(ALICE, "bob@example.com/pc", DAY,
			"<from secs=\"0\"><body>Hi &amp; hello</body></from><to secs=\"5\"><body>Hello Bob</body></to>") +
			save(ALICE, "room@muc.example.com", DAY, "<from secs=\"10\" type=\"groupchat\"><body>All</body></from>") +
			save(ALICE, "bob@example.com", DAY, "<from secs=\"20\" item-type=\"presence\"><show>away</show></from>");

	/**
	 * Makes one from item per action, its secs being the action's position, each holding a jingle
	 * element with the sid. An action written name/reason adds a reason child holding an empty
	 * element of that name: "session-terminate/success" as the third action gives
	 * action="session-terminate", <reason><success/></reason> and secs 2.
	 */
	private static String call(String with, String start, String sid, String... actions) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < actions.length; i++) {
			String[] action = actions[i].split("/");
			items.append("<from secs=\"").append(i).append("\" item-type=\"call\"><jingle xmlns=\"urn:xmpp:jingle:1\" sid=\"")
					.append(sid).append("\" action=\"").append(action[0]).append("\">")
					.append(action.length > 1 ? "<reason><" + action[1] + "/></reason>" : "").append("</jingle></from>");
		}
		return save(ALICE, with, start, items.toString());
	}

	/**
	 * Pattern.quote makes the search literal whatever part holds, and matches do not overlap.
	 */
	private static int count(String stanza, String part) {
		Matcher m = Pattern.compile(Pattern.quote(part)).matcher(stanza);
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	private static String retrieve(String attributes) {
		return iq(ALICE, "get", "<retrieve xmlns=\"urn:xmpp:archive\" " + attributes + "/>");
	}

	@Test
	void startsAndAnswersDisco() throws Exception {
		String info = new Host().sendOne(iq(ALICE, "get", "<query xmlns=\"http://jabber.org/protocol/disco#info\"/>"));
		assertTrue(info.contains("name=\"Unified Archive Component\""), info);
		assertTrue(info.contains("<feature var=\"urn:xmpp:telnolor:recent\"/>"), info);
	}

	@Test
	void savesAndRetrievesByItemType() throws Exception {
		Host host = new Host();
		host.send(CHATS, call("carol@example.com/pc", DAY, "s1", "session-initiate"));

		// Without item-type only message items come back: the chat pair and the room message,
		// three bodies, with the groupchat type dropped and secs still counted from DAY.
		String messages = host.sendOne(retrieve("start=\"" + DAY + "\""));
		assertTrue(messages.startsWith("<iq type=\"result\""), messages);
		assertTrue(messages.contains("<from secs=\"0\"><body>Hi &amp; hello</body></from><to secs=\"5\"><body>Hello Bob</body></to>"
										 + "<from secs=\"10\"><body>All</body></from>"), messages);
		assertEquals(3, count(messages, "<body>"), messages);
		assertFalse(messages.contains("item-type"), messages);

		String chats = host.sendOne(retrieve("item-type=\"chat\""));
		assertEquals(2, count(chats, "<body>"), chats);
		String presence = host.sendOne(retrieve("item-type=\"presence\""));
		assertTrue(presence.contains("<events xmlns=\"urn:xmpp:archive\" item-type=\"presence\"><from secs=\"0\"><show>away</show>"), presence);

		// With any, every item comes back in one events element, each marked with its own type:
		// two chat, one groupchat, one presence and one call.
		String any = host.sendOne(retrieve("item-type=\"any\""));
		assertTrue(any.contains("<events xmlns=\"urn:xmpp:archive\" item-type=\"any\">"), any);
		assertEquals(2, count(any, "item-type=\"chat\""), any);
		assertEquals(1, count(any, "item-type=\"groupchat\""), any);
		assertEquals(1, count(any, "item-type=\"presence\""), any);
		assertEquals(1, count(any, "item-type=\"call\""), any);
	}

	@Test
	void rewritesJingleNamespaceOnlyWhenSet() throws Exception {
		String callSaved = call("carol@example.com/pc", DAY, "s1", "session-initiate");
		Host host = new Host();
		host.send(callSaved);
		String calls = host.sendOne(retrieve("item-type=\"call\""));
		// With the example settings the jingle element comes back under telnolor:archive:jingle,
		// not the namespace it was saved with.
		assertTrue(calls.contains("<events xmlns=\"urn:xmpp:archive\" item-type=\"call\"><from secs=\"0\"><jingle xmlns=\"telnolor:archive:jingle\""), calls);

		// Setting unified-archive/omitJingleXMLNS to false keeps the saved urn:xmpp:jingle:1.
		Host plain = new Host("unified-archive/omitJingleXMLNS", "false");
		plain.send(callSaved);
		calls = plain.sendOne(retrieve("item-type=\"call\""));
		assertTrue(calls.contains("<jingle xmlns=\"urn:xmpp:jingle:1\""), calls);
	}

	@Test
	void pagesItemsWithRsm() throws Exception {
		Host host = new Host();
		host.send(CHATS);
		String set = "<set xmlns=\"http://jabber.org/protocol/rsm\"><max>2</max>%s</set>";
		String first = host.sendOne(iq(ALICE, "get", "<retrieve xmlns=\"urn:xmpp:archive\">" + set.formatted("") + "</retrieve>"));
		assertTrue(first.contains("<body>Hi &amp; hello</body></from><to secs=\"0\"><body>Hello Bob</body></to><set"), first);
		// The count of 3 covers message items only, and first and last hold the page's positions,
		// 0 and 1, not item ids. So after 1 below moves the page to position 2, the room message.
		assertTrue(first.contains("<first index=\"0\">0</first><last>1</last><count>3</count>"), first);

		String next = host.sendOne(iq(ALICE, "get", "<retrieve xmlns=\"urn:xmpp:archive\">" + set.formatted("<after>1</after>") + "</retrieve>"));
		assertTrue(next.contains("<body>All</body></from><set"), next);
		assertEquals(1, count(next, "<body>"), next);

		// An empty before asks for the last page: with count 3 and max 2 it starts at max(0, 3 -
		// 2) = 1, so first is 1 and last is 2.
		String last = host.sendOne(iq(ALICE, "get", "<retrieve xmlns=\"urn:xmpp:archive\">" + set.formatted("<before/>") + "</retrieve>"));
		assertTrue(last.contains("<first index=\"1\">1</first><last>2</last>"), last);
	}

	@Test
	void listsCollectionsGroupedByChatTypeWhenSet() throws Exception {
		Host host = new Host();
		host.send(CHATS, save(ALICE, "bob@example.com/pc", DAY, "<from secs=\"30\" type=\"groupchat\"><body>Bob in a room</body></from>"));
		String list = host.sendOne(iq(ALICE, "get", "<list xmlns=\"urn:xmpp:archive\"/>"));
		// Collections are keyed by bare contact. Bob's chat and groupchat-typed messages share one
		// collection of type 0, starting at its first item, the room starts at its item's time,
		// and the presence event is not listed, so the count is 2.
		assertTrue(list.contains("<list xmlns=\"urn:xmpp:archive\"><chat with=\"bob@example.com\" start=\"2026-12-01T10:00:00.000Z\" type=\"0\"/>"
										 + "<chat with=\"room@muc.example.com\" start=\"2026-12-01T10:00:10.000Z\" type=\"0\"/>"), list);
		assertTrue(list.contains("<count>2</count>"), list);

		String events = host.sendOne(iq(ALICE, "get", "<list xmlns=\"urn:xmpp:archive\" item-type=\"presence\"/>"));
		assertTrue(events.contains("<list xmlns=\"urn:xmpp:archive\" item-type=\"presence\"><events with=\"bob@example.com\" start=\"2026-12-01T10:00:20.000Z\""), events);

		// With group-by-chat-type on, bob's groupchat-typed message gets its own collection of
		// type 2, and the room's collection is type 2 as well.
		Host grouped = new Host("unified-archive/repositoryPool/group-by-chat-type", "true");
		grouped.send(CHATS, save(ALICE, "bob@example.com/pc", DAY, "<from secs=\"30\" type=\"groupchat\"><body>Bob in a room</body></from>"));
		list = grouped.sendOne(iq(ALICE, "get", "<list xmlns=\"urn:xmpp:archive\"/>"));
		assertTrue(list.contains("<chat with=\"bob@example.com\" start=\"2026-12-01T10:00:00.000Z\" type=\"0\"/>"
										 + "<chat with=\"room@muc.example.com\" start=\"2026-12-01T10:00:10.000Z\" type=\"2\"/>"
										 + "<chat with=\"bob@example.com\" start=\"2026-12-01T10:00:30.000Z\" type=\"2\"/>"), list);
	}

	@Test
	void listsRecentEventsByTypeAndCallCondition() throws Exception {
		Host host = new Host();
		host.send(CHATS,
				  call("carol@example.com/pc", "2026-12-01T11:00:00Z", "s1", "session-initiate"),
				  call("dave@example.com/pc", "2026-12-01T12:00:00Z", "s2", "session-initiate", "session-accept", "session-terminate/success"),
				  call("erin@example.com/pc", "2026-12-01T13:00:00Z", "s3", "session-initiate", "session-terminate"),
				  call("frank@example.com/pc", "2026-12-01T14:00:00Z", "s4", "session-initiate", "session-accept", "session-terminate/cancel"));
		String all = host.sendOne(iq(ALICE, "get", "<query xmlns=\"urn:xmpp:telnolor:recent\"/>"));
		// Events come newest first, one per contact: bob's latest is the to message Hello Bob, and
		// his later presence event is not listed. A call's time is that of its last action. An
		// unanswered call is missed, and a terminate with no reason or with cancel is canceled.
		// Only dave's success has a duration: the one second from accept at secs 1 to terminate at
		// secs 2, written 1000000000.
		assertTrue(all.contains("<event with=\"frank@example.com\" direction=\"from\" type=\"call\" time=\"2026-12-01T14:00:02Z\" condition=\"canceled\"/>"
										+ "<event with=\"erin@example.com\" direction=\"from\" type=\"call\" time=\"2026-12-01T13:00:01Z\" condition=\"canceled\"/>"
										+ "<event with=\"dave@example.com\" direction=\"from\" type=\"call\" time=\"2026-12-01T12:00:02Z\" condition=\"success\" duration=\"1000000000\"/>"
										+ "<event with=\"carol@example.com\" direction=\"from\" type=\"call\" time=\"2026-12-01T11:00:00Z\" condition=\"missed\"/>"
										+ "<event with=\"room@muc.example.com\" direction=\"from\" type=\"groupchat\" time=\"2026-12-01T10:00:10Z\"><body>All</body></event>"
										+ "<event with=\"bob@example.com\" direction=\"to\" type=\"chat\" time=\"2026-12-01T10:00:05Z\"><body>Hello Bob</body></event>"), all);
		assertTrue(all.contains("<count>6</count>"), all);

		String success = host.sendOne(iq(ALICE, "get", "<query xmlns=\"urn:xmpp:telnolor:recent\"><event-types><call><success/></call></event-types></query>"));
		assertTrue(success.contains("condition=\"success\" duration=\"0\"/><event with=\"dave@example.com\""), success);
		assertTrue(success.contains("<count>2</count>"), success);

		// Worked page: from 10:00:07 to 12:30 only the room message (10:00:10), carol's call
		// (11:00:00) and dave's call (12:00:02) fall in range, since bob's Hello at 10:00:05 is
		// too early, so the count is 3. Newest first that is dave, carol, room, and index 1 with
		// max 1 picks carol.
		String page = host.sendOne(iq(ALICE, "get", "<query xmlns=\"urn:xmpp:telnolor:recent\" start=\"2026-12-01T10:00:07Z\" end=\"2026-12-01T12:30:00Z\">"
				+ "<event-types><chat/><groupchat/><call/></event-types><set xmlns=\"http://jabber.org/protocol/rsm\"><max>1</max><index>1</index></set></query>"));
		assertTrue(page.contains("<event with=\"carol@example.com\""), page);
		assertEquals(1, count(page, "<event "), page);
		assertTrue(page.contains("<count>3</count>"), page);

		String bad = host.sendOne(iq(ALICE, "get", "<query xmlns=\"urn:xmpp:telnolor:recent\" start=\"yesterday\"/>"));
		assertTrue(bad.contains("type=\"error\"") && bad.contains("<bad-request"), bad);
	}

	@Test
	void keepsSecondDomainInItsOwnDataSource() throws Exception {
		Host host = new Host();
		host.send(save("nina@example.net/tab", "alice@example.com", DAY, "<to secs=\"0\"><body>From net</body></to>"), CHATS);
		String retrieved = host.sendOne(iq("nina@example.net/tab", "get", "<retrieve xmlns=\"urn:xmpp:archive\"/>"));
		assertTrue(retrieved.contains("<to secs=\"0\"><body>From net</body></to>"), retrieved);
		// Each domain has its own database: one row for example.net, and the four items of CHATS
		// under default.
		assertEquals(1, rows(host, "example-net"));
		assertEquals(4, rows(host, "default"));
	}

	private static int rows(Host host, String dataSource) throws Exception {
		// The URL follows the name Host gives this run's in-memory databases, so only this host's
		// table is counted.
		try (Connection conn = DriverManager.getConnection("jdbc:derby:memory:t" + host.run + "-" + dataSource);
			 ResultSet rs = conn.createStatement().executeQuery("select count(*) from tig_ma_msgs")) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
