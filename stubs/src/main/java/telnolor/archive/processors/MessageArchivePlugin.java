// Stand-in for the message-archiving module's session processor: only its per-user settings,
// whose auto-archiving comes from the "auto-archiving" setting.
package telnolor.archive.processors;

import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.server.xmppsession.SessionManager;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.jid.BareJID;

@Bean(name = "message-archive", parent = SessionManager.class, active = true)
public class MessageArchivePlugin {

	@ConfigField(desc = "Archive every message automatically", alias = "auto-archiving")
	private boolean autoArchiving = false;

	public Settings getSettings(BareJID jid, XMPPResourceConnection session) {
		return new Settings(autoArchiving);
	}

	public static class Settings {

		private final boolean autoArchivingEnabled;

		Settings(boolean autoArchivingEnabled) {
			this.autoArchivingEnabled = autoArchivingEnabled;
		}

		public boolean isAutoArchivingEnabled() {
			return autoArchivingEnabled;
		}
	}
}
