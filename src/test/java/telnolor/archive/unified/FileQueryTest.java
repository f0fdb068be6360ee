/*
 * Checks the file-metadata query against a host holding one archived collection with bob, built
 * fresh before each test. The query helper sends filters as a submitted data form, and replies are
 * measured by counting item start tags, so each test reads as one form and the number of files it
 * should match. The cases cover the form offered on get, filters and bad values, RSM paging by
 * returned item id, and which admins may ask for whose files.
 */
package telnolor.archive.unified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telnolor.archive.unified.Host.iq;
import static telnolor.archive.unified.Host.save;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * File metadata from SIMS references and OOB urls, and the file-metadata query through the host.
 */
class FileQueryTest {

	private static final String ALICE = "alice@example.com/phone";
	/**
	 * The PNG url appears both in a SIMS reference and in the OOB url of the same message, and the
	 * tests expect one item for it.
	 */
	private static final String PNG = "https://files.example.com/a.png";
	private static final String PDF = "https://files.example.com/b.pdf";

	private Host host;

	@BeforeEach
	void archiveFiles() throws Exception {
		host = new Host();
		// Besides the PNG message, there is an OOB-only PDF at secs 5 and a SIMS reference with an
		// http url that the tests expect not to be listed, which leaves two files.
		host.send(save(ALICE, "bob@example.com/pc", "2026-12-01T10:00:00Z",
					   "<from secs=\"0\"><body>Look</body><reference xmlns=\"urn:xmpp:reference:0\" type=\"data\" uri=\"" + PNG + "\">"
							   + "<media-sharing xmlns=\"urn:xmpp:sims:1\"><file xmlns=\"urn:xmpp:jingle:apps:file-transfer:5\">"
							   + "<media-type>image/png</media-type><name>a.png</name><size>2048</size><desc>A picture</desc>"
							   + "</file></media-sharing></reference><oob xmlns=\"jabber:iq:oob\"><url>" + PNG + "</url></oob></from>"
							   + "<to secs=\"5\"><body>Here</body><oob xmlns=\"jabber:iq:oob\"><url>" + PDF + "</url></oob></to>"
							   + "<to secs=\"9\"><body>Not kept</body><reference xmlns=\"urn:xmpp:reference:0\" type=\"data\" uri=\"http://plain.example.com/c.png\">"
							   + "<media-sharing xmlns=\"urn:xmpp:sims:1\"><file xmlns=\"urn:xmpp:jingle:apps:file-transfer:5\"><name>c.png</name></file>"
							   + "</media-sharing></reference></to>"));
	}

	private String query(String from, String fields) {
		StringBuilder form = new StringBuilder("<x xmlns=\"jabber:x:data\" type=\"submit\">");
		// Fields come as name=value pairs split by semicolons. The empty check is needed because
		// splitting an empty string yields one empty field, whose missing value would throw. The
		// limit of 2 keeps any further = inside the value.
		for (String field : fields.isEmpty() ? new String[0] : fields.split(";")) {
			String[] pair = field.split("=", 2);
			form.append("<field var=\"").append(pair[0]).append("\"><value>").append(pair[1]).append("</value></field>");
		}
		return host.sendOne(iq(from, "set", "<query xmlns=\"urn:xmpp:telnolor:file:metadata\">" + form + "</x></query>"));
	}

	private static int items(String reply) {
		Matcher m = Pattern.compile("<item ").matcher(reply);
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	@Test
	void formOffersDomainAndOwnerToAdminsOnly() {
		String own = host.sendOne(iq(ALICE, "get", "<query xmlns=\"urn:xmpp:telnolor:file:metadata\"/>"));
		assertTrue(own.contains("<field type=\"hidden\" var=\"FORM_TYPE\"><value>urn:xmpp:telnolor:file:metadata</value></field>"), own);
		assertFalse(own.contains("var=\"domain\""), own);
		String vhostAdmin = host.sendOne(iq("boss@example.net/pc", "get", "<query xmlns=\"urn:xmpp:telnolor:file:metadata\"/>"));
		assertTrue(vhostAdmin.contains("<field type=\"list-single\" var=\"domain\" label=\"Domain\"><option><value>example.net</value></option></field>"
											   + "<field type=\"jid-single\" var=\"owner\""), vhostAdmin);
	}

	@Test
	void listsOwnFilesWithFilters() {
		String all = query(ALICE, "");
		assertTrue(all.contains("<list xmlns=\"urn:xmpp:telnolor:file:metadata\">"), all);
		assertTrue(all.contains("with=\"bob@example.com\" stamp=\"2026-12-01T10:00:00.000Z\" url=\"" + PNG + "\">"
										+ "<file xmlns=\"urn:xmpp:jingle:apps:file-transfer:5\"><media-type>image/png</media-type><name>a.png</name>"
										+ "<size>2048</size><desc>A picture</desc></file></item>"), all);
		// The PDF came by OOB alone, so its item carries an empty file element.
		assertTrue(all.contains("url=\"" + PDF + "\"><file xmlns=\"urn:xmpp:jingle:apps:file-transfer:5\"/></item>"), all);
		assertEquals(2, items(all), all);

		assertEquals(1, items(query(ALICE, "media-type=image")));
		assertEquals(1, items(query(ALICE, "contains=pdf")));
		// Only the PNG has a size, 2048, so it alone passes bigger-than 1000; the PDF has no size
		// and passes neither size filter.
		assertEquals(1, items(query(ALICE, "bigger-than=1000")));
		assertEquals(0, items(query(ALICE, "smaller-than=1000")));
		// The PNG is stamped at secs 0 and the PDF at secs 5, so only the PDF is after 10:00:01.
		assertEquals(1, items(query(ALICE, "after=2026-12-01T10:00:01Z")));
		assertEquals(0, items(query(ALICE, "before=2026-12-01T09:00:00Z")));
		assertTrue(query(ALICE, "after=noon").contains("<bad-request"));

		String saved = host.sendOne(save(ALICE, "bob@example.com/pc", "2026-12-01T11:00:00Z",
				"<from secs=\"0\"><body>Odd</body><reference xmlns=\"urn:xmpp:reference:0\" type=\"data\" uri=\"https://files.example.com/d.png\">"
						+ "<media-sharing xmlns=\"urn:xmpp:sims:1\"><file xmlns=\"urn:xmpp:jingle:apps:file-transfer:5\"><name>d.png</name><size>big</size></file>"
						+ "</media-sharing></reference><oob xmlns=\"jabber:iq:oob\"/></from>"));
		assertTrue(saved.startsWith("<iq type=\"result\""), saved);
		String odd = query(ALICE, "contains=d.png");
		// A size that is not a number does not stop the save; the listed file keeps its name and
		// drops the size.
		assertTrue(odd.contains("<file xmlns=\"urn:xmpp:jingle:apps:file-transfer:5\"><name>d.png</name></file>"), odd);
	}

	@Test
	void pagesFilesWithRsm() {
		String first = host.sendOne(iq(ALICE, "set", "<query xmlns=\"urn:xmpp:telnolor:file:metadata\">"
				+ "<set xmlns=\"http://jabber.org/protocol/rsm\"><max>1</max></set></query>"));
		assertEquals(1, items(first), first);
		assertTrue(first.contains("url=\"" + PNG + "\"") && first.contains("<count>2</count>"), first);
		// The item id is read from the reply and sent back as after, so paging follows the ids the
		// component returns.
		Matcher id = Pattern.compile("<item id=\"([^\"]+)\"").matcher(first);
		assertTrue(id.find());
		String next = host.sendOne(iq(ALICE, "set", "<query xmlns=\"urn:xmpp:telnolor:file:metadata\">"
				+ "<set xmlns=\"http://jabber.org/protocol/rsm\"><max>1</max><after>" + id.group(1) + "</after></set></query>"));
		assertEquals(1, items(next), next);
		assertTrue(next.contains("url=\"" + PDF + "\""), next);
	}

	@Test
	void letsAdminsQueryTheirDomainsOnly() {
		String domain = query("admin@example.com/pc", "domain=example.com");
		assertEquals(2, items(domain), domain);
		assertEquals(2, items(query("admin@example.com/pc", "owner=alice@example.com")));

		assertTrue(query("boss@example.net/pc", "domain=example.com").contains("<forbidden"));
		assertTrue(query(ALICE, "owner=bob@example.com").contains("<forbidden"));
		// Choosing a domain together with an owner from another domain is a bad request, not
		// forbidden.
		String mismatch = query("admin@example.com/pc", "domain=example.com;owner=nina@example.net");
		assertTrue(mismatch.contains("<bad-request") && mismatch.contains("must match domain"), mismatch);
	}

	@Test
	void forbidsOtherUsersDataWhenAdminQueryingIsOff() throws Exception {
		// This replaces the host made before the test, so it holds no files; the forbidden answer
		// does not depend on any.
		host = new Host("unified-archive/file-query/allow-admin-querying-users-data", "false");
		assertTrue(query("admin@example.com/pc", "domain=example.com").contains("<forbidden"));
	}
}
