/*
 * Extends the XEP-0136 query parser to copy the item-type and offline attributes of the archive
 * query element into the criteria.
 */
package telnolor.archive.unified;

import telnolor.archive.unified.db.UnifiedArchiveRepository;
import telnolor.archive.xep0136.Xep0136QueryParser;
import telnolor.component.exceptions.ComponentException;
import telnolor.kernel.beans.Bean;
import telnolor.server.Packet;
import telnolor.xml.Element;

@Bean(name = "xep0136QueryParser", parent = UnifiedArchiveComponent.class,
		active = true)
public class UAQueryParser
		extends Xep0136QueryParser<QueryCriteria> {

	@Override
	public QueryCriteria parseQuery(QueryCriteria result, Packet packet) throws ComponentException {
		result = super.parseQuery(result, packet);

		Element queryEl = packet.getElement()
				.findChild((Element el) -> el.getXMLNS() == "urn:xmpp:archive");

		// A missing item-type selects message, and "any" gives null, meaning no type filter.
		result.setItemType(parseItemType(queryEl.getAttributeStaticStr("item-type")));
		// The offline attribute is passed as a raw string, and a missing one clears the filter.
		result.setOffline(queryEl.getAttributeStaticStr("offline"));

		return result;
	}

	protected UnifiedArchiveRepository.ItemType parseItemType(String itemTypeStr) {
		if (itemTypeStr == null) {
			return UnifiedArchiveRepository.ItemType.message;
		}
		if ("any".equals(itemTypeStr)) {
			return null;
		}
		// from(String) returns null for unknown names, so they behave like "any".
		return UnifiedArchiveRepository.ItemType.from(itemTypeStr);
	}

}
