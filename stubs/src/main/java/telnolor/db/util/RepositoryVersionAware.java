// Stand-in for the host server's marker of repositories whose schema has a version.
package telnolor.db.util;

public interface RepositoryVersionAware {
}
