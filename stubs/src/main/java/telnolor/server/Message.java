// Stand-in for the host server's message stanza paths.
package telnolor.server;

public class Message {

	public static final String[] MESSAGE_BODY_PATH = {"message", "body"};
	public static final String[] MESSAGE_SUBJECT_PATH = {"message", "subject"};
}
