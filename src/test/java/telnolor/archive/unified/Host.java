package telnolor.archive.unified;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import telnolor.server.XMPPServer;

/**
 * The stand-in host as the start command runs it: the example settings (with databases of its own
 * and the given overrides), stanza lines in, the stanzas it sends out back.
 */
class Host {

	/**
	 * Numbers each host so that, within one JVM, its in-memory databases are its own.
	 */
	private static final AtomicInteger COUNTER = new AtomicInteger();

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final XMPPServer server;
	final int run;

	Host(String... overrides) throws IOException, SQLException {
		Properties settings = new Properties();
		try (FileReader reader = new FileReader("etc/config.properties", StandardCharsets.UTF_8)) {
			settings.load(reader);
		}
		run = COUNTER.incrementAndGet();
		for (String key : settings.stringPropertyNames()) {
			// For run 3, memory:ua-default becomes memory:t3-default; ArchiveTest.rows builds the
			// same name.
			settings.setProperty(key, settings.getProperty(key).replace("memory:ua-", "memory:t" + run + "-"));
		}
		// Overrides are key, value pairs applied after the rename, so their values are not
		// renamed. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < overrides.length; i += 2) {
			settings.setProperty(overrides[i], overrides[i + 1]);
		}
		server = new XMPPServer(settings, new PrintStream(out, true, StandardCharsets.UTF_8));
	}

	/**
	 * The stanzas sent out for the lines, one a line.
	 */
	List<String> send(String... lines) {
		// Only the stanzas caused by this call's lines are returned.
		out.reset();
		for (String line : lines) {
			server.process(line);
		}
		// Relies on the server writing each stanza on its own line.
		return out.toString(StandardCharsets.UTF_8).lines().toList();
	}

	String sendOne(String line) {
		List<String> result = send(line);
		// Earlier stanzas are dropped; null when nothing was sent.
		return result.isEmpty() ? null : result.get(result.size() - 1);
	}

	static String iq(String from, String type, String child) {
		// Every iq has id q and goes to the component's address.
		return "<iq type=\"" + type + "\" id=\"q\" from=\"" + from + "\" to=\"unified-archive@example.com\">" + child + "</iq>";
	}

	/**
	 * items is raw XML placed inside one chat collection.
	 */
	static String save(String from, String with, String start, String items) {
		return iq(from, "set", "<save xmlns=\"urn:xmpp:archive\"><chat with=\"" + with + "\" start=\"" + start + "\">" + items +
				"</chat></save>");
	}
}
