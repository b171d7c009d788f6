/*
 * Holds one load's counters and identifiers for JAXB, which reads and writes the fields directly.
 * Each field's name is therefore its element name, and renaming a field changes the XML. Counters
 * missing from a document stay 0. Strings, holding stats and exceptions stay null, and JAXB leaves
 * null fields out when writing.
 */
package org.fenrotra.ingest.batchloadstats;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.fenrotra.ingest.util.HoldingStatMap;

/**
 * Counts and descriptions of one load, bound to the <batchLoadStats> document. Each field is an
 * element of the same name; see ObjectFactory for the root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BatchLoadStats {
	private int totalRecords;
	private int deselected;
	private int excludedFields;
	private int duplicateDropped;
	/**
	 * The test stats write indexed 1 as 1 here and 0 in the next count, indexed 0 as 0 and 1, and
	 * indexed -1 as 0 in both.
	 */
	private int addedToWorldcatIndexed;
	private int addedToWorldcatNotIndexed;
	private int replaced;
	private int ignoredReplace;
	private int rejectedReplace;
	private int enrichedWorldcat;
	private int doNotMigrate;
	/**
	 * The spelling sparceRecord is also the element name, so documents must use it exactly as
	 * written.
	 */
	private int sparceRecord;
	/**
	 * holdingSet, holdingAlreadySet, holdingCanceled, holdingAlreadyCanceled and
	 * holdingCancelNoMatch match the kinds that HoldingStatValueEntry counts per holding as hs,
	 * has, hc, hac and hcnm.
	 */
	private int holdingSet;
	private int holdingAlreadySet;
	private int holdingCanceled;
	private int holdingAlreadyCanceled;
	private int holdingCancelNoMatch;
	private String batchDataType;
	private String instSymbol;
	private String groupSymbol;
	private String collectionId;
	private String inputFileName;
	/**
	 * These three fields have getters but no setters, so in this code only unmarshalling fills
	 * them, through field access.
	 */
	private String localSystemId;
	private String assignedOclcNumber;
	private String matchedOclcNumber;
	/**
	 * Written as <holdingStats> with one <entry> of key and value for each map pair. For example,
	 * inst ABC with one holding set gives key ABC and value hs 1.
	 */
	private HoldingStatMap holdingStats;
	/**
	 * Null unless it is set or read from a document; BatchExceptions then creates its list on
	 * first get.
	 */
	private BatchExceptions batchExceptions;

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	public int getDeselected() {
		return deselected;
	}

	public void setDeselected(int deselected) {
		this.deselected = deselected;
	}

	public int getExcludedFields() {
		return excludedFields;
	}

	public void setExcludedFields(int excludedFields) {
		this.excludedFields = excludedFields;
	}

	public int getDuplicateDropped() {
		return duplicateDropped;
	}

	public void setDuplicateDropped(int duplicateDropped) {
		this.duplicateDropped = duplicateDropped;
	}

	public int getAddedToWorldcatIndexed() {
		return addedToWorldcatIndexed;
	}

	public void setAddedToWorldcatIndexed(int addedToWorldcatIndexed) {
		this.addedToWorldcatIndexed = addedToWorldcatIndexed;
	}

	public int getAddedToWorldcatNotIndexed() {
		return addedToWorldcatNotIndexed;
	}

	public void setAddedToWorldcatNotIndexed(int addedToWorldcatNotIndexed) {
		this.addedToWorldcatNotIndexed = addedToWorldcatNotIndexed;
	}

	public int getReplaced() {
		return replaced;
	}

	public void setReplaced(int replaced) {
		this.replaced = replaced;
	}

	public int getIgnoredReplace() {
		return ignoredReplace;
	}

	public void setIgnoredReplace(int ignoredReplace) {
		this.ignoredReplace = ignoredReplace;
	}

	public int getRejectedReplace() {
		return rejectedReplace;
	}

	public void setRejectedReplace(int rejectedReplace) {
		this.rejectedReplace = rejectedReplace;
	}

	public int getEnrichedWorldcat() {
		return enrichedWorldcat;
	}

	public void setEnrichedWorldcat(int enrichedWorldcat) {
		this.enrichedWorldcat = enrichedWorldcat;
	}

	public int getDoNotMigrate() {
		return doNotMigrate;
	}

	public void setDoNotMigrate(int doNotMigrate) {
		this.doNotMigrate = doNotMigrate;
	}

	public int getSparceRecord() {
		return sparceRecord;
	}

	public void setSparceRecord(int sparceRecord) {
		this.sparceRecord = sparceRecord;
	}

	public int getHoldingSet() {
		return holdingSet;
	}

	public void setHoldingSet(int holdingSet) {
		this.holdingSet = holdingSet;
	}

	public int getHoldingAlreadySet() {
		return holdingAlreadySet;
	}

	public void setHoldingAlreadySet(int holdingAlreadySet) {
		this.holdingAlreadySet = holdingAlreadySet;
	}

	public int getHoldingCanceled() {
		return holdingCanceled;
	}

	public void setHoldingCanceled(int holdingCanceled) {
		this.holdingCanceled = holdingCanceled;
	}

	public int getHoldingAlreadyCanceled() {
		return holdingAlreadyCanceled;
	}

	public void setHoldingAlreadyCanceled(int holdingAlreadyCanceled) {
		this.holdingAlreadyCanceled = holdingAlreadyCanceled;
	}

	public int getHoldingCancelNoMatch() {
		return holdingCancelNoMatch;
	}

	public void setHoldingCancelNoMatch(int holdingCancelNoMatch) {
		this.holdingCancelNoMatch = holdingCancelNoMatch;
	}

	public String getBatchDataType() {
		return batchDataType;
	}

	public void setBatchDataType(String batchDataType) {
		this.batchDataType = batchDataType;
	}

	public String getInstSymbol() {
		return instSymbol;
	}

	public void setInstSymbol(String instSymbol) {
		this.instSymbol = instSymbol;
	}

	public String getGroupSymbol() {
		return groupSymbol;
	}

	public void setGroupSymbol(String groupSymbol) {
		this.groupSymbol = groupSymbol;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public String getInputFileName() {
		return inputFileName;
	}

	public void setInputFileName(String inputFileName) {
		this.inputFileName = inputFileName;
	}

	public String getLocalSystemId() {
		return localSystemId;
	}

	/**
	 * Text of <assignedOclcNumber>; the test stats write their ocn argument here and their
	 * matchedOcn argument into matchedOclcNumber.
	 */
	public String getAssignedOclcNumber() {
		return assignedOclcNumber;
	}

	public String getMatchedOclcNumber() {
		return matchedOclcNumber;
	}

	/**
	 * Returns the map itself, not a copy, so changes to it appear in the next marshal.
	 */
	public HoldingStatMap getHoldingStats() {
		return holdingStats;
	}

	/**
	 * Keeps the given map itself, so later changes by the caller show here.
	 */
	public void setHoldingStats(HoldingStatMap holdingStats) {
		this.holdingStats = holdingStats;
	}

	/**
	 * Returns the object itself, so adding to its list changes this stats object.
	 */
	public BatchExceptions getBatchExceptions() {
		return batchExceptions;
	}

	public void setBatchExceptions(BatchExceptions batchExceptions) {
		this.batchExceptions = batchExceptions;
	}
}
