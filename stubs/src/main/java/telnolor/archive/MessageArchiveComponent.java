// Stand-in for the message-archiving module's component: answers disco#info, hands each other
// stanza to the first of its modules whose criteria match, and sends what they write through the
// host.
package telnolor.archive;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import telnolor.archive.db.MessageArchiveRepository;
import telnolor.component.PacketWriter;
import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.Module;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.core.Kernel;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.JID;

public abstract class MessageArchiveComponent implements PacketWriter {

	private static final String DISCO_INFO_XMLNS = "http://jabber.org/protocol/disco#info";

	@Inject
	protected MessageArchiveRepository msg_repo;
	@Inject
	private Consumer<Packet> host;
	private String name;
	private Kernel kernel;
	private List<String> admins = List.of();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract String getDiscoDescription();

	public void register(Kernel kernel) {
		this.kernel = kernel;
		String adminsSetting = kernel.getSetting("admins");
		if (adminsSetting != null) {
			admins = Arrays.asList(adminsSetting.trim().split("\\s*,\\s*"));
		}
	}

	public boolean isAdmin(JID jid) {
		return admins.contains(jid.getBareJID().toString());
	}

	public void processPacket(Packet packet) {
		List<Module> modules = kernel.getInstances(Module.class);
		Element discoInfo = packet.getElemChild("query", DISCO_INFO_XMLNS);
		if (packet.getElemName() == "iq" && discoInfo != null) {
			Element query = new Element("query", new String[]{"xmlns"}, new String[]{DISCO_INFO_XMLNS});
			query.addChild(new Element("identity", new String[]{"category", "type", "name"},
									   new String[]{"component", "archive", getDiscoDescription()}));
			modules.stream().flatMap(module -> Arrays.stream(module.getFeatures())).distinct()
					.forEach(feature -> query.addChild(new Element("feature", new String[]{"var"}, new String[]{feature})));
			write(packet.okResult(query, 0));
			return;
		}
		try {
			for (Module module : modules) {
				if (module.getModuleCriteria().match(packet.getElement())) {
					module.process(packet);
					return;
				}
			}
			throw new ComponentException(Authorization.FEATURE_NOT_IMPLEMENTED);
		} catch (ComponentException e) {
			write(packet.errorResult(e.getErrorCondition(), e.getMessage()));
		} catch (Exception e) {
			write(packet.errorResult(Authorization.INTERNAL_SERVER_ERROR, null));
		}
	}

	@Override
	public void write(Packet packet) {
		addOutPacket(packet);
	}

	protected boolean addOutPacket(Packet packet) {
		host.accept(packet);
		return true;
	}
}
