// Stand-in for the host server's stanza types.
package telnolor.xmpp;

public enum StanzaType {
	get,
	set,
	result,
	error,
	available,
	unavailable,
	chat,
	groupchat,
	normal
}
