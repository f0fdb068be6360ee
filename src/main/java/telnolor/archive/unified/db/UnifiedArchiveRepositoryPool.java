/*
 * Routes unified-archive queries to a repository chosen by domain. Each call picks the repository
 * that the pool holds for the domain of the query's owner or target domain, then delegates to it
 * with the arguments unchanged. The constructor gives the pool base class the repository interface
 * type. findClassForDataSource tells the pool which implementation class to create for a data
 * source, judged by its resource URI.
 */
package telnolor.archive.unified.db;

import java.util.Date;
import java.util.Set;
import java.util.stream.Stream;

import telnolor.archive.db.MessageArchiveRepositoryPool;
import telnolor.archive.unified.QueryCriteria;
import telnolor.archive.unified.UnifiedArchiveComponent;
import telnolor.component.exceptions.RepositoryException;
import telnolor.db.DBInitException;
import telnolor.db.DataSource;
import telnolor.db.DataSourceHelper;
import telnolor.db.TelnolorDBException;
import telnolor.kernel.beans.Bean;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.rsm.RSM;

@Bean(name = "repositoryPool", parent = UnifiedArchiveComponent.class, active = true)
public class UnifiedArchiveRepositoryPool
		extends MessageArchiveRepositoryPool<QueryCriteria, UnifiedArchiveRepository<DataSource>>
		implements UnifiedArchiveRepository<DataSource> {

	public UnifiedArchiveRepositoryPool() {
		super(UnifiedArchiveRepository.class);
	}

	@Override
	public Stream<? extends UnifiedArchiveRepository.Item> queryRecents(BareJID owner, Date from, Date to,
	                                                                    Set<Type> types,
	                                                                    Set<CallCondition> callConditions, RSM rsm)
			throws TelnolorDBException {
		// getRepository is keyed by the plain domain string, so the owner's domain part decides
		// which backing repository answers.
		final UnifiedArchiveRepository<DataSource> repository = getRepository(owner.getDomain());
		return repository.queryRecents(owner, from, to, types, callConditions, rsm);
	}

	@Override
	public Stream<? extends FileItem> queryFiles(FileQuery query, RSM rsm) throws RepositoryException {
		// FileQuery holds the domain as a BareJID, and its getDomain() gives the plain domain
		// string that the pool uses as its key.
		final UnifiedArchiveRepository<DataSource> repository = getRepository(query.getDomain().getDomain());
		return repository.queryFiles(query, rsm);
	}

	@Override
	protected Class findClassForDataSource(DataSource dataSource) throws DBInitException {
		// The implementation is looked up from the repository interface together with the data
		// source's resource URI.
		return DataSourceHelper.getDefaultClass(UnifiedArchiveRepository.class, dataSource.getResourceUri());
	}

}
