// Stand-in for the host server's data source.
package telnolor.db;

public interface DataSource {

	String getResourceUri();
}
