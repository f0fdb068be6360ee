/*
 * Collection handler that lets the base handler process each found collection, then renames the
 * newest collection element to events when the query is not for a message type.
 */
package telnolor.archive.unified;

import java.util.List;

import telnolor.archive.db.MessageArchiveRepository;
import telnolor.archive.unified.db.UnifiedArchiveRepository;
import telnolor.archive.xep0136.modules.ListCollectionsModule;
import telnolor.kernel.beans.Bean;
import telnolor.xml.Element;

@Bean(name = "xep0136CollectionHandler", parent = UnifiedArchiveComponent.class,
		active = true)
public class UACollectionHandler
		extends ListCollectionsModule.Xep0136CollectionHandler<QueryCriteria> {

	@Override
	public void collectionFound(QueryCriteria query, MessageArchiveRepository.Collection collection) {
		super.collectionFound(query, collection);
		if (!query.forItemTypeIn(UnifiedArchiveRepository.ItemType.MESSAGE_TYPES)) {
			List<Element> collections = query.getCollections();
			if (!collections.isEmpty()) {
				// Takes the most recently added collection element; an empty list is left alone.
				Element el = collections.get(collections.size() - 1);
				el.setName("events");
			}
		}
	}

}
