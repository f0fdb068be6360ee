/*
 * Item handler that tags each found item's result element with an item-type attribute taken from
 * the item's own type.
 */
package telnolor.archive.unified;

import java.util.List;

import telnolor.archive.unified.db.UnifiedArchiveRepository;
import telnolor.archive.xep0136.modules.RetrieveItemsModule;
import telnolor.kernel.beans.Bean;
import telnolor.xml.Element;

@Bean(name = "xep0136ItemHandler", parent = UnifiedArchiveComponent.class,
		active = true)
public class UAItemHandler
		extends RetrieveItemsModule.Xep0136ItemHandler<QueryCriteria, UnifiedArchiveRepository.Item> {

	@Override
	public void itemFound(QueryCriteria query, UnifiedArchiveRepository.Item item) {
		super.itemFound(query, item);
		List<Element> items = query.getItems();
		// When the item's type is null, the element is left without the attribute.
		if (!items.isEmpty() && item.getItemType() != null) {
			Element el = items.get(items.size() - 1);
			el.setAttribute("item-type", item.getItemType().getStringValue());
		}
	}

}
