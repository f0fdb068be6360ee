/*
 * Extends the archive query criteria with an optional item type, a group-by-type flag and an
 * offline filter, and relabels result lists for queries that are not for message types.
 */
package telnolor.archive.unified;

import java.util.EnumSet;

import telnolor.archive.unified.db.UnifiedArchiveRepository;
import telnolor.xml.Element;

public class QueryCriteria
		extends telnolor.archive.QueryCriteria {

	private Boolean groupByType;
	/**
	 * Null means any item type; forItemTypeIn then returns false, so such a query is treated as a
	 * non-message query.
	 */
	private UnifiedArchiveRepository.ItemType itemType = null;
	private Boolean offline = null;

	public boolean hasItemType() {
		return itemType != null;
	}

	public boolean forItemTypeIn(EnumSet<UnifiedArchiveRepository.ItemType> types) {
		if (itemType == null) {
			return false;
		}
		return types.contains(itemType);
	}

	public UnifiedArchiveRepository.ItemType getItemType() {
		return itemType;
	}

	public Boolean getGroupByType() {
		return groupByType;
	}

	public void setGroupByType(boolean value) {
		this.groupByType = value;
	}

	public void setItemType(UnifiedArchiveRepository.ItemType type) {
		this.itemType = type;
	}

	public Boolean getOffline() {
		return offline;
	}

	/**
	 * Null clears the filter; otherwise Boolean.valueOf gives true only for a case-insensitive
	 * "true", so "yes" gives false.
	 */
	public void setOffline(String val) {
		if (val != null) {
			this.offline = Boolean.valueOf(val);
		} else {
			offline = null;
		}
	}

	@Override
	public void prepareResult(Element retList) {
		super.prepareResult(retList);
		if (!forItemTypeIn(UnifiedArchiveRepository.ItemType.MESSAGE_TYPES)) {
			if ("chat".equals(retList.getName())) {
				retList.setName("events");
			}
			retList.setAttribute("item-type", itemType == null ? "any" : itemType.getStringValue());
		}
	}

}
