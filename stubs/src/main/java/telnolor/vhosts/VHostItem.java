// Stand-in for the host server's virtual host settings: its administrators.
package telnolor.vhosts;

import java.util.Set;

public class VHostItem {

	private final Set<String> admins;

	public VHostItem(Set<String> admins) {
		this.admins = admins;
	}

	public boolean isAdmin(String jid) {
		return admins.contains(jid);
	}
}
