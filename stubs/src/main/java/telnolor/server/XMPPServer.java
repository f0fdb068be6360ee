// Stand-in host program: reads its settings file, opens the data sources (a fresh one gets the
// schema), registers every active bean whose parent is the kernel, then reads one stanza a line
// from standard input and prints each stanza sent out, one a line. A stanza whose "to" localpart
// is a component's name goes to that component, the rest to the session manager.
package telnolor.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import telnolor.archive.MessageArchiveComponent;
import telnolor.db.DataRepository;
import telnolor.db.DataSourceBean;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.core.Kernel;
import telnolor.server.xmppsession.SessionManager;
import telnolor.vhosts.VHostItem;
import telnolor.vhosts.VHostManagerIfc;
import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SingletonFactory;
import telnolor.xmpp.jid.JID;

public class XMPPServer {

	private static final String SCHEMA = "/derby-unified-archive.sql";

	private final Kernel kernel;
	private final PrintStream out;

	public XMPPServer(Properties settings, PrintStream out) throws SQLException, IOException {
		this.out = out;
		Map<String, DataRepository> dataSources = new LinkedHashMap<>();
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("dataSource/")) {
				String uri = settings.getProperty(key).trim();
				loadSchema(uri);
				dataSources.put(key.substring("dataSource/".length()), new DataRepository(uri));
			}
		}
		kernel = new Kernel(settings);
		kernel.registerBean("dataSourceBean", new DataSourceBean(dataSources)).exec();
		kernel.registerBean("vHostManager", vHostManager(settings)).exec();
		kernel.registerBean("host", (Consumer<Packet>) this::route).exec();
		for (Class<?> cls : Kernel.getBeanClasses()) {
			if (cls.getAnnotation(Bean.class).parent() == Kernel.class) {
				kernel.registerBean(cls).exec();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (FileReader reader = new FileReader(args.length > 0 ? args[0] : "etc/config.properties", StandardCharsets.UTF_8)) {
			settings.load(reader);
		}
		XMPPServer server = new XMPPServer(settings, System.out);
		server.run(System.in);
	}

	public void run(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			if (!line.isBlank()) {
				process(line);
			}
		}
	}

	/**
	 * Handles one stanza typed in.
	 */
	public void process(String line) {
		try {
			DomBuilderHandler handler = new DomBuilderHandler();
			SingletonFactory.getParserInstance().parse(handler, line.toCharArray(), 0, line.length());
			for (Element el : handler.getParsedElements()) {
				Packet packet = Packet.packetInstance(el);
				MessageArchiveComponent component = componentFor(packet.getStanzaTo());
				if (component != null) {
					component.processPacket(packet);
				} else {
					((SessionManager) kernel.getInstance("sess-man")).processPacket(packet);
				}
			}
		} catch (Exception e) {
			System.err.println("Could not process " + line + ": " + e);
		}
	}

	/**
	 * A stanza sent out: to a component when addressed to one, else printed.
	 */
	private void route(Packet packet) {
		MessageArchiveComponent component = componentFor(packet.getStanzaTo());
		if (component != null) {
			component.processPacket(packet);
		} else {
			out.println(packet.getElement());
		}
	}

	private MessageArchiveComponent componentFor(JID to) {
		return kernel.getInstances(MessageArchiveComponent.class)
				.stream()
				.filter(component -> to != null && component.getName().equals(to.getLocalpart()))
				.findFirst()
				.orElse(null);
	}

	private static void loadSchema(String uri) throws SQLException, IOException {
		try (Connection conn = DriverManager.getConnection(uri); ResultSet tables = conn.getMetaData()
				.getTables(null, null, "TIG_MA_JIDS", null)) {
			if (tables.next()) {
				return;
			}
			try (InputStream schema = XMPPServer.class.getResourceAsStream(SCHEMA); Statement st = conn.createStatement()) {
				for (String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\\n")) {
					if (!sql.isBlank()) {
						st.execute(sql);
					}
				}
			}
		}
	}

	/**
	 * The virtual hosts of "vhosts", each administered by the JIDs of its
	 * "vhost-admins/<domain>".
	 */
	private static VHostManagerIfc vHostManager(Properties settings) {
		List<JID> vhosts = list(settings.getProperty("vhosts")).stream().map(JID::jidInstanceNS).collect(Collectors.toList());
		return new VHostManagerIfc() {
			@Override
			public List<JID> getAllVHosts() {
				return vhosts;
			}

			@Override
			public VHostItem getVHostItem(String domain) {
				return vhosts.contains(JID.jidInstanceNS(domain))
					   ? new VHostItem(new HashSet<>(list(settings.getProperty("vhost-admins/" + domain))))
					   : null;
			}
		};
	}

	private static List<String> list(String value) {
		return value == null || value.isBlank() ? List.of() : Arrays.asList(value.trim().split("\\s*,\\s*"));
	}
}
