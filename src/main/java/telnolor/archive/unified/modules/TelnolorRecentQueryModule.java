/*
 * Answers recent-activity queries for the sender's own bare JID. It reads optional start and end
 * attributes, an event-types filter and RSM paging from an iq query in its namespace, then makes
 * one repository call with them. Each returned item becomes an event element, and all of them plus
 * the RSM set go into an events element in the result. The namespace is also advertised as a
 * feature.
 */
package telnolor.archive.unified.modules;

import java.text.ParseException;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import telnolor.archive.unified.UnifiedArchiveComponent;
import telnolor.archive.unified.db.UnifiedArchiveRepository;
import telnolor.component.PacketWriter;
import telnolor.component.exceptions.ComponentException;
import telnolor.criteria.Criteria;
import telnolor.criteria.ElementCriteria;
import telnolor.db.DataSource;
import telnolor.db.TelnolorDBException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Message;
import telnolor.server.Packet;
import telnolor.util.datetime.TimestampHelper;
import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xml.XMLUtils;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.rsm.RSM;

@Bean(name = "telnolor-recent-query", parent = UnifiedArchiveComponent.class, active = true)
public class TelnolorRecentQueryModule
		implements telnolor.component.modules.Module {

	private static final Logger LOG = Logger.getLogger(TelnolorRecentQueryModule.class.getCanonicalName());
	private static final String XMLNS = "urn:xmpp:telnolor:recent";

	private static final String[] FEATURES = {XMLNS};

	private final TimestampHelper timestampHelper = new TimestampHelper();

	@Inject
	protected UnifiedArchiveRepository<DataSource> msg_repo;

	@Inject
	protected PacketWriter packetWriter;

	@Override
	public String[] getFeatures() {
		return FEATURES;
	}

	@Override
	public Criteria getModuleCriteria() {
		return ElementCriteria.name("iq")
				.add(ElementCriteria.name("query", XMLNS));
	}

	@Override
	public void process(Packet packet) throws ComponentException, TelnolorStringprepException {
		Element queryEl = packet.getElement().getChild("query", XMLNS);
		try {
			// The owner is always the sender's bare JID, so a client can only see its own recent
			// events.
			BareJID owner = packet.getStanzaFrom().getBareJID();
			Date from;
			try {
				// Each bound has its own try, so the bad-request error names the attribute that
				// failed to parse.
				from = timestampHelper.parseTimestamp(queryEl.getAttributeStaticStr("start"));
			} catch (ParseException e) {
				throw new ComponentException(Authorization.BAD_REQUEST, "Invalid value of attribute start", e);
			}
			Date to;
			try {
				to = timestampHelper.parseTimestamp(queryEl.getAttributeStaticStr("end"));
			} catch (ParseException e) {
				throw new ComponentException(Authorization.BAD_REQUEST, "Invalid value of attribute end", e);
			}
			// A null value here means no usable event-types list was sent, and the defaults below
			// then select everything.
			Set<UnifiedArchiveRepository.Type> types = null;
			Set<UnifiedArchiveRepository.CallCondition> conditions = null;
			Element eventTypes = queryEl.getChild("event-types");
			if (eventTypes != null) {
				List<Element> types_el = eventTypes.getChildren();
				if (types_el != null) {
					// Child element names are matched against Type constant names. valueOf throws
					// on an unknown name, which maps to null and is filtered out, so children chat
					// and foo give just {chat}.
					types = types_el.stream()
							.map(elem -> {
								try {
									return UnifiedArchiveRepository.Type.valueOf(elem.getName());
								} catch (Exception e) {
									return null;
								}
							})
							.filter(msgType -> msgType != null)
							.collect(Collectors.toSet());
					// Call conditions come from the children of call elements among the event
					// types, and unknown names are dropped the same way.
					conditions = types_el.stream()
							.filter(e -> e.getName() == "call")
							.flatMap(e -> {
								List<Element> children = e.getChildren();
								return children == null ? Stream.empty(): children.stream();
							})
							.map(e -> {
								try {
									return UnifiedArchiveRepository.CallCondition.valueOf(e.getName());
								} catch (Exception ex) {
									return null;
								}
							})
							.filter(condition -> condition != null)
							.collect(Collectors.toSet());
				}
			}
			// Only a null set is widened here, so event-types whose children are all unknown leave
			// types empty.
			if (types == null) {
				types = EnumSet.allOf(UnifiedArchiveRepository.Type.class);
			}
			// An empty condition set falls back to all conditions, so a call entry without
			// conditions matches every call.
			if (conditions == null || conditions.isEmpty()) {
				conditions = EnumSet.allOf(UnifiedArchiveRepository.CallCondition.class);
			}

			// rsm is filled from the query and then passed to the repository. It is serialized
			// only after the call, so paging state set by the repository is returned.
			RSM rsm = new RSM();
			rsm.fromElement(queryEl);
			Stream<? extends UnifiedArchiveRepository.Item> result = msg_repo.queryRecents(owner, from, to, types,
																						   conditions, rsm);

			List<Element> items = result.map(this::convertQueryItemResultToElement).collect(Collectors.toList());
			Element outputQueryEl = new Element("events", new String[]{"xmlns"}, new String[]{XMLNS});
			outputQueryEl.addChildren(items);
			outputQueryEl.addChild(rsm.toElement());
			packetWriter.write(packet.okResult(outputQueryEl, 0));
		} catch (TelnolorDBException ex) {
			// Database failures are logged at FINEST and rethrown unchecked rather than answered
			// with an XMPP error.
			LOG.log(Level.FINEST, "Failed to retrieve recent query items", ex);
			throw new RuntimeException("Failed to retrieve recent query items", ex);
		}
	}

	/**
	 * Writes the common attributes first. Chat, groupchat and message items add a body child and a
	 * subject attribute when present. Call items add a condition and sometimes a duration, and
	 * item types not listed keep only the common attributes.
	 */
	protected Element convertQueryItemResultToElement(UnifiedArchiveRepository.Item item) {
		final Element eventEl = new Element("event");
		eventEl.setAttribute("with", item.getWith());
		eventEl.setAttribute("direction", item.getDirection().toElementName());
		eventEl.setAttribute("type", item.getItemType().getStringValue());
		eventEl.setAttribute("time", timestampHelper.format(item.getTimestamp()));
		switch (item.getItemType()) {
			case chat:
			case groupchat:
			case message: {
				String body = item.getMessage().getCDataStaticStr(Message.MESSAGE_BODY_PATH);
				if (body != null) {
					eventEl.addChild(new Element("body", body));
				}
				String subject = item.getMessage().getCDataStaticStr(Message.MESSAGE_SUBJECT_PATH);
				if (subject != null) {
					// Unescaping first keeps an escaped subject from being escaped twice: "a &amp;
					// b" unescapes to "a & b" and escapes back to "a &amp; b".
					eventEl.setAttribute("subject", XMLUtils.escape(XMLUtils.unescape(subject)));
				}
				break;
			}
			case call: {
				final String condition = item.getCondition();
				eventEl.setAttribute("condition", condition);
				// Duration is written only for a successful call with a known value. For example,
				// success with duration 42 gives duration="42", while a missed call or a null
				// duration omits it.
				if ("success".equals(condition) && item.getDuration() != null) {
					eventEl.setAttribute("duration", String.valueOf(item.getDuration()));
				}
				break;
			}
		}
		return eventEl;
	}
}
