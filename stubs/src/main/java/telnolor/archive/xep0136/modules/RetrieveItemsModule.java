// Stand-in for the message-archiving module's XEP-0136 <retrieve/> module.
package telnolor.archive.xep0136.modules;

import telnolor.archive.MessageArchiveComponent;
import telnolor.archive.QueryCriteria;
import telnolor.archive.db.MessageArchiveRepository;
import telnolor.archive.xep0136.Xep0136QueryParser;
import telnolor.component.PacketWriter;
import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.Module;
import telnolor.criteria.Criteria;
import telnolor.criteria.ElementCriteria;
import telnolor.db.TelnolorDBException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Packet;
import telnolor.util.datetime.TimestampHelper;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;

@Bean(name = "retrieveItems", parent = MessageArchiveComponent.class, active = true)
public class RetrieveItemsModule implements Module {

	private final TimestampHelper timestampHelper = new TimestampHelper();
	@Inject
	private MessageArchiveRepository msg_repo;
	@Inject
	private Xep0136QueryParser queryParser;
	@Inject
	private Xep0136ItemHandler itemHandler;
	@Inject
	private PacketWriter packetWriter;

	@Override
	public Criteria getModuleCriteria() {
		return ElementCriteria.name("iq").add(ElementCriteria.name("retrieve", Xep0136QueryParser.XMLNS));
	}

	@Override
	public void process(Packet packet) throws ComponentException {
		QueryCriteria query = queryParser.parseQuery(msg_repo.newQuery(), packet);
		try {
			msg_repo.queryItems(query, itemHandler);
		} catch (TelnolorDBException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
		Element chat = new Element("chat", new String[]{"xmlns"}, new String[]{Xep0136QueryParser.XMLNS});
		if (query.getWith() != null) {
			chat.setAttribute("with", query.getWith().toString());
		}
		if (query.getStart() != null) {
			chat.setAttribute("start", timestampHelper.formatWithMs(query.getStart()));
		}
		chat.addChildren(query.getItems());
		query.prepareResult(chat);
		packetWriter.write(packet.okResult(chat, 0));
	}

	/**
	 * Each item becomes an element named by its direction, with its seconds from the query start
	 * (or 0 with no start) and the stored message's children.
	 */
	@Bean(name = "xep0136ItemHandler", parent = MessageArchiveComponent.class, active = true)
	public static class Xep0136ItemHandler<Q extends QueryCriteria, I extends MessageArchiveRepository.Item>
			implements MessageArchiveRepository.ItemHandler<Q, I> {

		@Override
		public void itemFound(Q query, I item) {
			long start = query.getStart() == null ? item.getTimestamp().getTime() : query.getStart().getTime();
			Element el = new Element(item.getDirection().toElementName(), new String[]{"secs"},
									 new String[]{String.valueOf((item.getTimestamp().getTime() - start) / 1000)});
			if (item.getMessage().getChildren() != null) {
				el.addChildren(item.getMessage().getChildren());
			}
			query.addItem(el);
		}
	}
}
