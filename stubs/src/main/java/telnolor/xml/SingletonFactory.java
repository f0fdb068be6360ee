// Stand-in for the host server's parser factory.
package telnolor.xml;

public class SingletonFactory {

	private static final SimpleParser PARSER = new SimpleParser();

	public static SimpleParser getParserInstance() {
		return PARSER;
	}
}
