// Stand-in for the message-archiving module's query criteria: who asks, with whom, the time
// range, the RSM, and the collections or items found.
package telnolor.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;
import telnolor.xmpp.rsm.RSM;

public class QueryCriteria {

	private final RSM rsm = new RSM();
	private final List<Element> collections = new ArrayList<>();
	private final List<Element> items = new ArrayList<>();
	private BareJID questionerJID;
	private JID with;
	private Date start;
	private Date end;

	public BareJID getQuestionerJID() {
		return questionerJID;
	}

	public void setQuestionerJID(BareJID questionerJID) {
		this.questionerJID = questionerJID;
	}

	public JID getWith() {
		return with;
	}

	public void setWith(JID with) {
		this.with = with;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public RSM getRsm() {
		return rsm;
	}

	public void addCollection(Element collection) {
		collections.add(collection);
	}

	public List<Element> getCollections() {
		return collections;
	}

	public void addItem(Element item) {
		items.add(item);
	}

	public List<Element> getItems() {
		return items;
	}

	/**
	 * Appends the RSM of the page to the result element.
	 */
	public void prepareResult(Element retList) {
		retList.addChild(rsm.toElement());
	}
}
