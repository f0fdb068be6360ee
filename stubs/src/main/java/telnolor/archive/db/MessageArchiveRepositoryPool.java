// Stand-in for the message-archiving module's repository pool: one repository per data source of
// the host, of the class findClassForDataSource picks, set up with the settings under the pool's
// path; each call goes to the repository of the owner's or questioner's domain, else the default.
package telnolor.archive.db;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import telnolor.archive.QueryCriteria;
import telnolor.db.DBInitException;
import telnolor.db.DataRepository;
import telnolor.db.DataSource;
import telnolor.db.DataSourceBean;
import telnolor.db.TelnolorDBException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.core.Kernel;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public abstract class MessageArchiveRepositoryPool<Q extends QueryCriteria, R extends MessageArchiveRepository<Q, DataSource>>
		implements MessageArchiveRepository<Q, DataSource> {

	private final Map<String, R> repositories = new HashMap<>();
	@Inject
	private DataSourceBean dataSourceBean;
	@Inject
	private Kernel kernel;

	protected MessageArchiveRepositoryPool(Class<?> repositoryClass) {
	}

	protected abstract Class findClassForDataSource(DataSource dataSource) throws DBInitException;

	public synchronized R getRepository(String domain) {
		if (repositories.isEmpty()) {
			for (Map.Entry<String, DataRepository> entry : dataSourceBean.getDataSources().entrySet()) {
				try {
					R repository = (R) findClassForDataSource(entry.getValue()).getDeclaredConstructor().newInstance();
					kernel.configure(getClass().getAnnotation(Bean.class).name(), repository);
					((MessageArchiveRepository) repository).setDataSource(entry.getValue());
					repositories.put(entry.getKey(), repository);
				} catch (ReflectiveOperationException | DBInitException e) {
					throw new IllegalStateException("Could not create repository for " + entry.getKey(), e);
				}
			}
		}
		return repositories.getOrDefault(domain, repositories.get("default"));
	}

	@Override
	public void archiveMessage(BareJID owner, JID buddy, Date timestamp, Element msg, String stableId, Set<String> tags) {
		getRepository(owner.getDomain()).archiveMessage(owner, buddy, timestamp, msg, stableId, tags);
	}

	@Override
	public void queryCollections(Q query, CollectionHandler<Q, Collection> collectionHandler) throws TelnolorDBException {
		getRepository(query.getQuestionerJID().getDomain()).queryCollections(query, collectionHandler);
	}

	@Override
	public void queryItems(Q query, ItemHandler<Q, Item> itemHandler) throws TelnolorDBException {
		getRepository(query.getQuestionerJID().getDomain()).queryItems(query, itemHandler);
	}

	@Override
	public Q newQuery() {
		return getRepository("default").newQuery();
	}

	@Override
	public void setDataSource(DataSource dataSource) {
	}
}
