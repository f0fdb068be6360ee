/*
 * Handles file-metadata queries sent as iq stanzas that carry a query child in this module's
 * namespace. A get returns a data form of the searchable fields, and it adds domain and owner
 * fields only for admins when admin querying is enabled. A set parses that form and the RSM paging
 * into a FileQuery, then fills in and checks domain and owner against the requestor's rights. It
 * runs the query on the unified archive repository and answers with a list of item elements.
 * Timestamp and number parse failures become bad-request, and repository failures become
 * internal-server-error.
 */
package telnolor.archive.unified.modules;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import telnolor.archive.unified.UnifiedArchiveComponent;
import telnolor.archive.unified.db.UnifiedArchiveRepository;
import telnolor.component.PacketWriter;
import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
import telnolor.criteria.Criteria;
import telnolor.criteria.ElementCriteria;
import telnolor.db.DataSource;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.server.Command;
import telnolor.server.DataForm;
import telnolor.server.Packet;
import telnolor.util.datetime.TimestampHelper;
import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.vhosts.VHostManagerIfc;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;
import telnolor.xmpp.rsm.RSM;

@Bean(name = "file-query", parent = UnifiedArchiveComponent.class, active = true)
public class FileQueryModule
		implements telnolor.component.modules.Module {

	/**
	 * Used both to match incoming queries and as the hidden FORM_TYPE value of the form returned
	 * on get.
	 */
	private static final String NAMESPACE = "urn:xmpp:telnolor:file:metadata";

	private static final Criteria CRITERIA = ElementCriteria.name("iq")
			.add(ElementCriteria.name("query", NAMESPACE));

	private static final TimestampHelper TIMESTAMP_HELPER = new TimestampHelper();

	@Inject
	private UnifiedArchiveRepository<DataSource> repository;

	@Inject
	private VHostManagerIfc vHostManager;

	@Inject
	private PacketWriter writer;

	@Inject(bean = "service")
	private UnifiedArchiveComponent component;

	/**
	 * When false, every set must target the requestor's own files. prepareForm then offers no
	 * domain or owner field, and validateQuery rejects any other target as forbidden.
	 */
	@ConfigField(desc = "Allow domain querying users data", alias = "allow-admin-querying-users-data")
	private boolean allowAdminQueryingUsersData = false;

	@Override
	public Criteria getModuleCriteria() {
		return CRITERIA;
	}

	@Override
	public void process(Packet packet) throws ComponentException, TelnolorStringprepException {
		try {
			BareJID requestor = packet.getStanzaFrom().getBareJID();
			Element query = packet.getElemChild("query", NAMESPACE);
			if (packet.getType() == StanzaType.get) {
				// The reply is a clone of the incoming query, so it keeps the query's name and
				// namespace, and the built form is set as its children.
				final Element result = query.clone();
				result.setChildren(List.of(prepareForm(requestor).build()));
				writer.write(packet.okResult(result, 0));
			} else if (packet.getType() == StanzaType.set) {
				// rsm goes to queryFiles and is later serialized into the reply, so any paging
				// state the repository sets on it reaches the client.
				RSM rsm = RSM.parseRootElement(query);
				FileQuery queryObj = parseForm(query);
				// validateQuery may fill in owner and domain on queryObj, so it has to run before
				// the owner comparison below and before the repository call.
				validateQuery(queryObj, requestor);
				// Items carry an owner attribute unless they are the requestor's own; a domain query
				// leaves the owner null, so its items carry it.
				boolean addOwner = !requestor.equals(queryObj.getOwner());

				List<Element> items = repository.queryFiles(queryObj, rsm)
						.map(fileItem -> fileItemToElement(fileItem, addOwner))
						.collect(Collectors.toList());
				// The answer is the cloned query renamed to list, holding the items followed by
				// the RSM set element.
				Element result = query.clone();
				result.setName("list");
				result.setChildren(Collections.unmodifiableList(items));
				result.addChild(rsm.toElement());
				writer.write(packet.okResult(result, 0));
			} else {
				// Any other stanza type, such as result or error, is answered with bad-request.
				throw new ComponentException(Authorization.BAD_REQUEST);
			}
		} catch (ParseException | NumberFormatException e) {
			// ParseException comes from the after and before timestamps, and NumberFormatException
			// from size limits that are not plain longs.
			throw new ComponentException(Authorization.BAD_REQUEST, null, e);
		} catch (RepositoryException e) {
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, null, e);
		}
	}

	/**
	 * Builds one item with id, with (the buddy), a millisecond stamp and url as attributes, plus a
	 * file child holding the metadata. The owner attribute is added only when addOwner is set.
	 */
	protected Element fileItemToElement(UnifiedArchiveRepository.FileItem fileItem, boolean addOwner) {
		final Element item = new Element("item");
		item.setAttribute("id", fileItem.getId());
		item.setAttribute("with", fileItem.getBuddy().toString());
		item.setAttribute("stamp", TIMESTAMP_HELPER.formatWithMs(fileItem.getTimestamp()));
		item.setAttribute("url", fileItem.getURL());
		item.addChild(fileMetadataToElement(fileItem));
		if (addOwner) {
			item.setAttribute("owner", fileItem.getOwner().toString());
		}
		return item;
	}

	/**
	 * Each metadata child is added only when its value is non-null, so a file without metadata
	 * yields an empty file element in the Jingle file-transfer namespace. For example, a size of
	 * 2048 becomes a size child with text 2048.
	 */
	protected Element fileMetadataToElement(UnifiedArchiveRepository.FileItem fileItem) {
		final Element file = new Element("file");
		file.setXMLNS("urn:xmpp:jingle:apps:file-transfer:5");
		Optional.ofNullable(fileItem.getMediaType()).map(val -> new Element("media-type", val))
				.ifPresent(file::addChild);
		Optional.ofNullable(fileItem.getName()).map(val -> new Element("name", val)).ifPresent(file::addChild);
		Optional.ofNullable(fileItem.getSize()).map(String::valueOf)
				.map(val -> new Element("size", val))
				.ifPresent(file::addChild);
		Optional.ofNullable(fileItem.getDescription()).map(val -> new Element("desc", val))
				.ifPresent(file::addChild);
		return file;
	}

	/**
	 * The hidden FORM_TYPE field lets a client recognize the form. The domain and owner fields
	 * appear only when admin querying is enabled and the requestor manages at least one vhost, and
	 * the options list those vhosts. The time, text, media-type and size fields are always
	 * offered.
	 */
	protected DataForm.Builder prepareForm(BareJID requestor) {
		final DataForm.Builder builder = new DataForm.Builder(Command.DataType.form).withField(
				DataForm.FieldType.Hidden, "FORM_TYPE", field -> field.setValue(NAMESPACE));
		List<JID> domains = getManagerVHosts(requestor);
		if (allowAdminQueryingUsersData && !domains.isEmpty()) {
			builder.withField(DataForm.FieldType.ListSingle, "domain",
							  field -> field.setLabel("Domain").setOptions(domains.stream().map(JID::toString).toArray(String[]::new)));
			builder.withField(DataForm.FieldType.JidSingle, "owner", field -> field.setLabel("Message owner"));
		}
		return builder.withField(DataForm.FieldType.TextSingle, "after", (field) -> field.setLabel("After timestamp"))
				.withField(DataForm.FieldType.TextSingle, "before", (field) -> field.setLabel("Before timestamp"))
				.withField(DataForm.FieldType.TextSingle, "contains",
						   (field) -> field.setLabel("Text to search for in name, description or url"))
				.withField(DataForm.FieldType.TextSingle, "media-type",
						   (field) -> field.setLabel("Part of media type (MimeType)"))
				.withField(DataForm.FieldType.TextSingle, "smaller-than",
						   (field) -> field.setLabel("Maximal size of a file"))
				.withField(DataForm.FieldType.TextSingle, "bigger-than",
						   (field) -> field.setLabel("Minimal size of a file"));
	}

	/**
	 * The size limits go through Optional.ofNullable, so an absent field stays null instead of
	 * reaching parseLong. A value such as "10k" throws NumberFormatException, which process turns
	 * into bad-request.
	 */
	protected FileQuery parseForm(Element form) throws ParseException {
		return new FileQuery(BareJID.bareJIDInstanceNS(DataForm.getFieldValue(form, "domain")),
							 BareJID.bareJIDInstanceNS(DataForm.getFieldValue(form, "owner")),
							 BareJID.bareJIDInstanceNS(DataForm.getFieldValue(form, "buddy")),
							 TIMESTAMP_HELPER.parseTimestamp(DataForm.getFieldValue(form, "after")),
							 TIMESTAMP_HELPER.parseTimestamp(DataForm.getFieldValue(form, "before")),
							 DataForm.getFieldValue(form, "contains"),
							 DataForm.getFieldValue(form, "media-type"),
							 Optional.ofNullable(DataForm.getFieldValue(form, "smaller-than"))
									 .map(Long::parseLong)
									 .orElse(null),
							 Optional.ofNullable(DataForm.getFieldValue(form, "bigger-than"))
									 .map(Long::parseLong)
									 .orElse(null));
	}

	protected void validateQuery(FileQuery queryObj, BareJID requestor) throws ComponentException {
		if (queryObj.getDomain() == null) {
			if (queryObj.getOwner() == null) {
				queryObj.setOwner(requestor);
			}
			queryObj.setDomain(BareJID.bareJIDInstanceNS(queryObj.getOwner().getDomain()));
		}
		if (queryObj.getOwner() != null &&
			!queryObj.getOwner().getDomain().equals(queryObj.getDomain().getDomain())) {
			throw new ComponentException(Authorization.BAD_REQUEST,
										 "Requested domain to query must match domain of specified owner jid!");
		}
		// Querying anyone else, including a whole domain with the owner left null, needs admin
		// querying enabled and a requestor who is a global or vhost admin of that domain.
		if (!requestor.equals(queryObj.getOwner())) {
			if (!allowAdminQueryingUsersData ||
				!isAdminOrDomainAdmin(queryObj.getDomain().getDomain(), requestor)) {
				throw new ComponentException(Authorization.FORBIDDEN,
											 "You are not authorized to query this repository!");
			}
		}
	}

	/**
	 * Global admin rights come from the component. Otherwise the domain's vhost item must exist
	 * and list jid as an admin, so an unknown domain gives false for anyone who is not a global
	 * admin.
	 */
	protected boolean isAdminOrDomainAdmin(String domain, BareJID jid) {
		return component.isAdmin(JID.jidInstanceNS(jid)) ||
			   Optional.ofNullable(vHostManager.getVHostItem(domain))
					   .filter(vhost -> vhost.isAdmin(jid.toString()))
					   .isPresent();
	}

	/**
	 * Gives the domains offered in the form. A global admin gets every vhost, and anyone else gets
	 * only vhosts whose item lists jid as admin. Vhosts without an item are dropped.
	 */
	protected List<JID> getManagerVHosts(BareJID jid) {
		return component.isAdmin(JID.jidInstanceNS(jid))
			   ? vHostManager.getAllVHosts()
			   : vHostManager.getAllVHosts()
					   .stream()
					   .filter(vhost -> Optional.ofNullable(vHostManager.getVHostItem(vhost.toString()))
							   .filter(vhostItem -> vhostItem.isAdmin(jid.toString()))
							   .isPresent())
					   .collect(Collectors.toList());
	}

	/**
	 * Holds one parsed file search. Domain and owner are non-final because validateQuery fills
	 * them in after parsing, while the filters stay as parsed, and a null filter means the field
	 * was not given.
	 */
	public static class FileQuery
			implements UnifiedArchiveRepository.FileQuery {

		private BareJID domain;
		private BareJID owner;
		private final BareJID buddy;
		private final Date after;
		private final Date before;
		private final String contains;
		private final String mediaType;
		private final Long smallerThan;
		private final Long biggerThan;

		public FileQuery(BareJID domain, BareJID owner, BareJID buddy, Date after, Date before, String contains,
						 String mediaType, Long smallerThan, Long biggerThan) {
			this.domain = domain;
			this.owner = owner;
			this.buddy = buddy;
			this.after = after;
			this.before = before;
			this.contains = contains;
			this.mediaType = mediaType;
			this.smallerThan = smallerThan;
			this.biggerThan = biggerThan;
		}

		@Override
		public BareJID getDomain() {
			return domain;
		}

		@Override
		public BareJID getOwner() {
			return owner;
		}

		@Override
		public BareJID getBuddy() {
			return buddy;
		}

		@Override
		public Date getAfter() {
			return after;
		}

		@Override
		public Date getBefore() {
			return before;
		}

		@Override
		public String getContains() {
			return contains;
		}

		@Override
		public String getMediaType() {
			return mediaType;
		}

		@Override
		public Long getSmallerThan() {
			return smallerThan;
		}

		@Override
		public Long getBiggerThan() {
			return biggerThan;
		}

		/**
		 * These setters are protected, so only code in this package or in subclasses can change
		 * domain and owner after construction.
		 */
		protected void setDomain(BareJID domain) {
			this.domain = domain;
		}

		protected void setOwner(BareJID owner) {
			this.owner = owner;
		}
	}
}
