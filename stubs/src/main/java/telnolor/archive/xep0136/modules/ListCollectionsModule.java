// Stand-in for the message-archiving module's XEP-0136 <list/> module.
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

@Bean(name = "listCollections", parent = MessageArchiveComponent.class, active = true)
public class ListCollectionsModule implements Module {

	@Inject
	private MessageArchiveRepository msg_repo;
	@Inject
	private Xep0136QueryParser queryParser;
	@Inject
	private Xep0136CollectionHandler collectionHandler;
	@Inject
	private PacketWriter packetWriter;

	@Override
	public Criteria getModuleCriteria() {
		return ElementCriteria.name("iq").add(ElementCriteria.name("list", Xep0136QueryParser.XMLNS));
	}

	@Override
	public void process(Packet packet) throws ComponentException {
		QueryCriteria query = queryParser.parseQuery(msg_repo.newQuery(), packet);
		try {
			msg_repo.queryCollections(query, collectionHandler);
		} catch (TelnolorDBException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
		Element list = new Element("list", new String[]{"xmlns"}, new String[]{Xep0136QueryParser.XMLNS});
		list.addChildren(query.getCollections());
		query.prepareResult(list);
		packetWriter.write(packet.okResult(list, 0));
	}

	@Bean(name = "xep0136CollectionHandler", parent = MessageArchiveComponent.class, active = true)
	public static class Xep0136CollectionHandler<Q extends QueryCriteria>
			implements MessageArchiveRepository.CollectionHandler<Q, MessageArchiveRepository.Collection> {

		private final TimestampHelper timestampHelper = new TimestampHelper();

		@Override
		public void collectionFound(Q query, MessageArchiveRepository.Collection collection) {
			Element chat = new Element("chat", new String[]{"with", "start"},
									   new String[]{collection.getWith(), timestampHelper.formatWithMs(collection.getStartTs())});
			collection.addAdditionalData(chat);
			query.addCollection(chat);
		}
	}
}
