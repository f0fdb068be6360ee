// Stand-in for the host server's DOM builder: collects the elements that SimpleParser reads.
package telnolor.xml;

import java.util.LinkedList;
import java.util.Queue;

public class DomBuilderHandler {

	private final Queue<Element> parsedElements = new LinkedList<>();

	public Queue<Element> getParsedElements() {
		return parsedElements;
	}
}
