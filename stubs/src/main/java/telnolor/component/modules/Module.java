// Stand-in for the host server's component module: a criteria and the processing of the stanzas
// that match it.
package telnolor.component.modules;

import telnolor.component.exceptions.ComponentException;
import telnolor.criteria.Criteria;
import telnolor.server.Packet;
import telnolor.util.stringprep.TelnolorStringprepException;

public interface Module {

	Criteria getModuleCriteria();

	void process(Packet packet) throws ComponentException, TelnolorStringprepException;

	default String[] getFeatures() {
		return new String[0];
	}
}
