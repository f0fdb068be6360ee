// Stand-in for the message-archiving module's XEP-0136 query parser: questioner, with, start, end
// and the RSM of the urn:xmpp:archive child.
package telnolor.archive.xep0136;

import java.text.ParseException;

import telnolor.archive.MessageArchiveComponent;
import telnolor.archive.QueryCriteria;
import telnolor.component.exceptions.ComponentException;
import telnolor.kernel.beans.Bean;
import telnolor.server.Packet;
import telnolor.util.datetime.TimestampHelper;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.JID;

@Bean(name = "xep0136QueryParser", parent = MessageArchiveComponent.class, active = true)
public class Xep0136QueryParser<Q extends QueryCriteria> {

	public static final String XMLNS = "urn:xmpp:archive";

	private final TimestampHelper timestampHelper = new TimestampHelper();

	public Q parseQuery(Q result, Packet packet) throws ComponentException {
		Element queryEl = packet.getElement().findChild(el -> el.getXMLNS() == XMLNS);
		result.setQuestionerJID(packet.getStanzaFrom().getBareJID());
		result.setWith(JID.jidInstanceNS(queryEl.getAttributeStaticStr("with")));
		try {
			result.setStart(timestampHelper.parseTimestamp(queryEl.getAttributeStaticStr("start")));
			result.setEnd(timestampHelper.parseTimestamp(queryEl.getAttributeStaticStr("end")));
			result.getRsm().fromElement(queryEl);
		} catch (ParseException | NumberFormatException e) {
			throw new ComponentException(Authorization.BAD_REQUEST, e.getMessage());
		}
		return result;
	}
}
