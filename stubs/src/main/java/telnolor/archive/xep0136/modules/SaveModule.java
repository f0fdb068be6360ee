// Stand-in for the message-archiving module's XEP-0136 <save/> module: each child of
// <chat with start> (a <from> or <to> with secs) is archived as a message from or to the buddy,
// its other attributes and children copied, under a new stable id; no answer when auto="true".
package telnolor.archive.xep0136.modules;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import telnolor.archive.MessageArchiveComponent;
import telnolor.archive.db.MessageArchiveRepository;
import telnolor.archive.xep0136.Xep0136QueryParser;
import telnolor.component.PacketWriter;
import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.Module;
import telnolor.criteria.Criteria;
import telnolor.criteria.ElementCriteria;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Packet;
import telnolor.util.datetime.TimestampHelper;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Bean(name = "saveItems", parent = MessageArchiveComponent.class, active = true)
public class SaveModule implements Module {

	private final TimestampHelper timestampHelper = new TimestampHelper();
	@Inject
	private MessageArchiveRepository msg_repo;
	@Inject
	private PacketWriter packetWriter;

	@Override
	public Criteria getModuleCriteria() {
		return ElementCriteria.name("iq").add(ElementCriteria.name("save", Xep0136QueryParser.XMLNS));
	}

	@Override
	public void process(Packet packet) throws ComponentException {
		Element save = packet.getElemChild("save", Xep0136QueryParser.XMLNS);
		Element chat = save.getChild("chat");
		BareJID owner = packet.getStanzaFrom().getBareJID();
		JID with = chat == null ? null : JID.jidInstanceNS(chat.getAttributeStaticStr("with"));
		Date start;
		try {
			start = chat == null ? null : timestampHelper.parseTimestamp(chat.getAttributeStaticStr("start"));
		} catch (ParseException e) {
			throw new ComponentException(Authorization.BAD_REQUEST, "Invalid value of attribute start");
		}
		if (with == null || start == null || chat.getChildren() == null) {
			throw new ComponentException(Authorization.BAD_REQUEST, "A chat with, start and items is required");
		}
		for (Element item : chat.getChildren()) {
			Element msg = item.clone();
			msg.setName("message");
			msg.removeAttribute("secs");
			boolean incoming = MessageArchiveRepository.Direction.getDirection(item.getName()) ==
					MessageArchiveRepository.Direction.incoming;
			msg.setAttribute("from", incoming ? with.toString() : owner.toString());
			msg.setAttribute("to", incoming ? owner.toString() : with.toString());
			long secs = Long.parseLong(item.getAttributeStaticStr("secs") == null ? "0" : item.getAttributeStaticStr("secs"));
			msg_repo.archiveMessage(owner, with, new Date(start.getTime() + secs * 1000), msg,
									UUID.randomUUID().toString(), null);
		}
		if (!"true".equals(save.getAttributeStaticStr("auto"))) {
			packetWriter.write(packet.okResult(null, 0));
		}
	}
}
