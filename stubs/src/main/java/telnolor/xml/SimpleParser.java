// Stand-in for the host server's XML parser, on the JDK's StAX reader: each top-level element of
// the text becomes an Element in the handler's queue, with text and attribute values re-escaped.
package telnolor.xml;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SimpleParser {

	private final XMLInputFactory factory = XMLInputFactory.newFactory();

	public SimpleParser() {
		factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	}

	public void parse(DomBuilderHandler handler, char[] data, int off, int len) {
		String text = "<r>" + new String(data, off, len) + "</r>";
		Deque<Element> open = new ArrayDeque<>();
		try {
			XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(text));
			reader.nextTag();
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					Element el = new Element(reader.getLocalName());
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						el.setAttribute(reader.getAttributeLocalName(i), XMLUtils.escape(reader.getAttributeValue(i)));
					}
					if (open.isEmpty()) {
						handler.getParsedElements().offer(el);
					} else {
						open.peek().addChild(el);
					}
					open.push(el);
				} else if (event == XMLStreamConstants.END_ELEMENT && !open.isEmpty()) {
					open.pop();
				} else if ((event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)
						&& !open.isEmpty() && !reader.isWhiteSpace()) {
					open.peek().appendCData(XMLUtils.escape(reader.getText()));
				}
			}
		} catch (XMLStreamException e) {
			throw new IllegalArgumentException("Invalid XML: " + text, e);
		}
	}
}
