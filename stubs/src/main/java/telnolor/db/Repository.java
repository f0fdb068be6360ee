// Stand-in for the host server's repository annotations.
package telnolor.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Repository {

	/**
	 * Patterns of the data source URIs that a repository class supports.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@interface Meta {

		String[] supportedUris();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface SchemaId {

		String id();

		String name();
	}
}
