// Stand-in for the host server's session manager: binds sessions, runs the session processors
// (packet filters on bind, stop listeners on unavailable presence), keeps messages for users with
// no session in the offline store named by "sess-man/offline-store/class" and hands them over on
// initial presence or through XEP-0013 flexible offline message retrieval.
package telnolor.server.xmppsession;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import telnolor.db.DataSourceBean;
import telnolor.db.UserNotFoundException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.core.Kernel;
import telnolor.server.Packet;
import telnolor.server.amp.db.JDBCMsgRepository;
import telnolor.server.amp.db.MsgRepository;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.XMPPPacketFilterIfc;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.XMPPStopListenerIfc;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Bean(name = "sess-man", parent = Kernel.class, active = true)
public class SessionManager {

	private static final String BIND_XMLNS = "urn:ietf:params:xml:ns:xmpp-bind";
	private static final String OFFLINE_XMLNS = "http://jabber.org/protocol/offline";
	private static final String DISCO_INFO_XMLNS = "http://jabber.org/protocol/disco#info";
	private static final String DISCO_ITEMS_XMLNS = "http://jabber.org/protocol/disco#items";

	private final Map<BareJID, XMPPResourceConnection> sessions = new HashMap<>();
	private final MsgRepository.OfflineMessagesProcessor stamper = (msg, id) -> {
		Element offline = new Element("offline", new String[]{"xmlns"}, new String[]{OFFLINE_XMLNS});
		offline.addChild(new Element("item", new String[]{"node"}, new String[]{id}));
		msg.addChild(offline);
	};
	@Inject
	private Consumer<Packet> host;
	@Inject
	private DataSourceBean dataSourceBean;
	private Kernel kernel;
	private MsgRepository offlineStore;

	public void register(Kernel kernel) throws ReflectiveOperationException {
		this.kernel = kernel;
		String storeClass = kernel.getSetting("sess-man/offline-store/class");
		if (storeClass != null) {
			kernel.registerBean("offline-store", Class.forName(storeClass.trim()).getDeclaredConstructor().newInstance())
					.exec();
		}
	}

	/**
	 * The offline store, given the default data source on first use.
	 */
	private synchronized MsgRepository offlineStore() {
		if (offlineStore == null) {
			offlineStore = (MsgRepository) kernel.getInstance("offline-store");
			((JDBCMsgRepository) offlineStore).setDataSource(dataSourceBean.getDataSources().get("default"));
		}
		return offlineStore;
	}

	public void processPacket(Packet packet) throws UserNotFoundException {
		JID from = packet.getStanzaFrom();
		JID to = packet.getStanzaTo();
		Element el = packet.getElement();
		Queue<Packet> results = new ArrayDeque<>();
		XMPPResourceConnection session = from == null ? null : sessions.get(from.getBareJID());
		if (el.getName() == "iq" && packet.getElemChild("bind", BIND_XMLNS) != null) {
			session = new XMPPResourceConnection();
			JID jid = JID.jidInstanceNS(from.getLocalpart(), from.getDomain(),
										packet.getElemChild("bind", BIND_XMLNS).getChildCData(c -> c.getName() == "resource"));
			session.bind(jid);
			sessions.put(jid.getBareJID(), session);
			Element bind = new Element("bind", new String[]{"xmlns"}, new String[]{BIND_XMLNS});
			bind.addChild(new Element("jid", jid.toString()));
			results.offer(packet.okResult(bind, 0));
			for (XMPPPacketFilterIfc filter : kernel.getInstances(XMPPPacketFilterIfc.class)) {
				filter.filter(packet, session, null, results);
			}
		} else if (el.getName() == "presence" && session != null && (to == null || to.getBareJID().equals(from.getBareJID()))) {
			if (packet.getType() == StanzaType.unavailable) {
				for (XMPPStopListenerIfc listener : kernel.getInstances(XMPPStopListenerIfc.class)) {
					listener.stopped(session, results, new HashMap<>());
				}
				sessions.remove(from.getBareJID());
			} else if (packet.getType() == null) {
				deliver(offlineStore().loadMessagesToJID(session, true, stamper), results);
			}
		} else if (el.getName() == "message" && to != null && !sessions.containsKey(to.getBareJID())) {
			offlineStore().storeMessage(from, to, null, el, null);
		} else if (!(el.getName() == "iq" && session != null && processOffline(packet, session, results))) {
			results.offer(packet);
		}
		results.forEach(host);
	}

	private static void deliver(Queue<Element> messages, Queue<Packet> results) {
		messages.forEach(msg -> results.offer(Packet.packetInstance(msg)));
	}

	/**
	 * XEP-0013: the count and list of offline messages through disco on its node, fetch, purge,
	 * and view or remove by node. Its answers go into results; false when the iq is none of these.
	 */
	private boolean processOffline(Packet packet, XMPPResourceConnection session, Queue<Packet> results)
			throws UserNotFoundException {
		JID user = packet.getStanzaFrom();
		Element discoInfo = packet.getElemChild("query", DISCO_INFO_XMLNS);
		Element discoItems = packet.getElemChild("query", DISCO_ITEMS_XMLNS);
		Element offline = packet.getElemChild("offline", OFFLINE_XMLNS);
		if (discoInfo != null && OFFLINE_XMLNS.equals(discoInfo.getAttributeStaticStr("node"))) {
			long count = offlineStore().getMessagesCount(user).values().stream().mapToLong(Long::longValue).sum();
			Element result = discoInfo.clone();
			result.addChild(new Element("feature", new String[]{"var"}, new String[]{OFFLINE_XMLNS}));
			Element form = new Element("x", new String[]{"xmlns", "type"}, new String[]{"jabber:x:data", "result"});
			Element field = new Element("field", new String[]{"var"}, new String[]{"number_of_messages"});
			field.addChild(new Element("value", String.valueOf(count)));
			form.addChild(field);
			result.addChild(form);
			results.offer(packet.okResult(result, 0));
		} else if (discoItems != null && OFFLINE_XMLNS.equals(discoItems.getAttributeStaticStr("node"))) {
			Element result = discoItems.clone();
			result.addChildren(offlineStore().getMessagesList(user));
			results.offer(packet.okResult(result, 0));
		} else if (offline != null) {
			if (offline.getChild("fetch") != null) {
				deliver(offlineStore().loadMessagesToJID(null, session, false, stamper), results);
			}
			if (offline.getChild("purge") != null) {
				offlineStore().deleteMessagesToJID(null, session);
			}
			List<Element> items = offline.findChildren(c -> c.getName() == "item");
			for (Element item : items == null ? List.<Element>of() : items) {
				List<String> ids = List.of(item.getAttributeStaticStr("node"));
				if ("view".equals(item.getAttributeStaticStr("action"))) {
					deliver(offlineStore().loadMessagesToJID(ids, session, false, stamper), results);
				} else if ("remove".equals(item.getAttributeStaticStr("action"))) {
					offlineStore().deleteMessagesToJID(ids, session);
				}
			}
			results.offer(packet.okResult(null, 0));
		} else {
			return false;
		}
		return true;
	}
}
