/*
 * Deprecated message archive component registered under the unified-archive id. On registration it
 * adds a repository pool bean. It forwards archiving calls that carry item types to its
 * repository. It can also rewrite Jingle namespaces in outgoing iq packets.
 */
package telnolor.archive.unified;

import java.util.Date;
import java.util.List;
import java.util.Set;

import telnolor.annotations.TelnolorDeprecated;
import telnolor.archive.MessageArchiveComponent;
import telnolor.archive.unified.db.UnifiedArchiveRepository;
import telnolor.archive.unified.db.UnifiedArchiveRepositoryPool;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.kernel.beans.selector.ConfigType;
import telnolor.kernel.beans.selector.ConfigTypeEnum;
import telnolor.kernel.core.Kernel;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Bean(name = Schema.UA_SCHEMA_ID, parent = Kernel.class, active = false)
@ConfigType(ConfigTypeEnum.DefaultMode)
@TelnolorDeprecated(since = "3.2.0",
				  note = "MongoDB support in Telnolor is deprecated and will be removed in Telnolor XMPP Server 9.0.0")
@Deprecated
public class UnifiedArchiveComponent
		extends MessageArchiveComponent {

	/**
	 * Names of the children of an outgoing iq that are scanned for Jingle elements.
	 */
	private static final String[] CHILD_ELEMENT_NAMES = new String[]{"iq", "events"};
	/**
	 * Off by default, so outgoing packets pass through unchanged.
	 */
	@ConfigField(desc = "Replace XMLNS in Jingle elements retrieved from repository with telnolor:archive:jingle")
	private boolean omitJingleXMLNS = false;

	public UnifiedArchiveComponent() {
		super();
		// Sets the component name to the schema id so that it matches the bean name.
		setName(Schema.UA_SCHEMA_ID);
	}

	@Override
	public String getDiscoDescription() {
		return "Unified Archive Component";
	}

	@Override
	public void register(Kernel kernel) {
		super.register(kernel);
		// Registers and activates the unified repository pool alongside the base component's
		// beans.
		kernel.registerBean(UnifiedArchiveRepositoryPool.class).setActive(true).exec();
	}

	/**
	 * The cast requires msg_repo to be a UnifiedArchiveRepository; itemTypes is passed on as given
	 * and may be null.
	 */
	public void archiveMessage(BareJID jid, JID buddyJid, Date timestamp, Element msg, String stableId,
							   Set<String> itemTypes) {
		((UnifiedArchiveRepository) msg_repo).archiveMessage(jid, buddyJid, timestamp, msg, stableId, itemTypes);
	}

	/**
	 * With omitJingleXMLNS set, Jingle elements inside iq or events children get the
	 * telnolor:archive:jingle namespace before sending.
	 */
	@Override
	protected boolean addOutPacket(Packet p) {
		if (omitJingleXMLNS && p.getElemName() == "iq") {
			List<Element> childElements = p.getElement().getChildrenStaticStr(CHILD_ELEMENT_NAMES);
			if (childElements != null) {
				for (Element el : childElements) {
					// Only a direct child named jingle in the urn:xmpp:jingle:1 namespace is
					// rewritten.
					Element jingle = el.getChild("jingle", "urn:xmpp:jingle:1");
					if (jingle != null) {
						jingle.setXMLNS("telnolor:archive:jingle");
					}
				}
			}
		}
		return super.addOutPacket(p);
	}
}
