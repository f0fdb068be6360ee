// Stand-in for the host server's data sources: the host opens one DataRepository per name in its
// settings ("default" and one per domain that has its own).
package telnolor.db;

import java.util.Map;

public class DataSourceBean {

	private final Map<String, DataRepository> dataSources;

	public DataSourceBean(Map<String, DataRepository> dataSources) {
		this.dataSources = dataSources;
	}

	public Map<String, DataRepository> getDataSources() {
		return dataSources;
	}
}
