// Stand-in for the host server's XEP-0004 data form builder and reader.
package telnolor.server;

import java.util.function.Consumer;

import telnolor.xml.Element;
import telnolor.xml.XMLUtils;

public class DataForm {

	public static final String XMLNS = "jabber:x:data";

	/**
	 * The unescaped value of the field var in the parent's form; null when absent.
	 */
	public static String getFieldValue(Element parent, String var) {
		Element form = parent.getChild("x", XMLNS);
		Element field = form == null ? null : form.findChild(el -> el.getName() == "field" && var.equals(el.getAttributeStaticStr("var")));
		String value = field == null ? null : field.getChildCData(el -> el.getName() == "value");
		return value == null ? null : XMLUtils.unescape(value);
	}

	public enum FieldType {
		Hidden("hidden"),
		ListSingle("list-single"),
		JidSingle("jid-single"),
		TextSingle("text-single");

		private final String value;

		FieldType(String value) {
			this.value = value;
		}
	}

	public static class Field {

		private final Element element;

		private Field(Element element) {
			this.element = element;
		}

		public Field setValue(String value) {
			element.addChild(new Element("value", XMLUtils.escape(value)));
			return this;
		}

		public Field setLabel(String label) {
			element.setAttribute("label", XMLUtils.escape(label));
			return this;
		}

		public Field setOptions(String[] options) {
			for (String option : options) {
				Element optionEl = new Element("option");
				optionEl.addChild(new Element("value", XMLUtils.escape(option)));
				element.addChild(optionEl);
			}
			return this;
		}
	}

	public static class Builder {

		private final Element form;

		public Builder(Command.DataType type) {
			form = new Element("x", new String[]{"xmlns", "type"}, new String[]{XMLNS, type.name()});
		}

		public Builder withField(FieldType type, String var, Consumer<Field> consumer) {
			Element field = new Element("field", new String[]{"type", "var"}, new String[]{type.value, var});
			consumer.accept(new Field(field));
			form.addChild(field);
			return this;
		}

		public Element build() {
			return form;
		}
	}
}
