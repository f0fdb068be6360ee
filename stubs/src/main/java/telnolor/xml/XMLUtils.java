// Stand-in for the host server's XML escaping helpers.
package telnolor.xml;

public class XMLUtils {

	private static final String[] CHARS = {"&", "<", ">", "\"", "'"};
	private static final String[] ENTITIES = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};

	public static String escape(String text) {
		String result = text;
		for (int i = 0; i < CHARS.length; i++) {
			result = result.replace(CHARS[i], ENTITIES[i]);
		}
		return result;
	}

	public static String unescape(String text) {
		String result = text;
		for (int i = CHARS.length - 1; i >= 0; i--) {
			result = result.replace(ENTITIES[i], CHARS[i]);
		}
		return result;
	}
}
