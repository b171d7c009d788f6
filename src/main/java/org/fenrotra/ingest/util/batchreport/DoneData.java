/*
 * Carries one record's processing result as a serializable bean: status, ids, timestamps, TRecX
 * validation errors, stats XML and own-record return data. The three-string constructor parses the
 * status and timestamp from text and ignores blank values. BatchLoadStatsUtils.mergeDataFromTrecx
 * reads the status and error text from it.
 */
package org.fenrotra.ingest.util.batchreport;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.fenrotra.ingest.tableinfo.ActivitiesSource;

public class DoneData implements Serializable{
	private static final long serialVersionUID = 1L;
	private String fileName = null;
	private String recordId = null;
	private ActivitiesRecordStatus recordStatus = null;
	/**
	 * Kept separate from timestamp; both stay 0 when never set or when their text fails to parse.
	 */
	private long trecxTimestamp = 0L;
	/**
	 * JSON text read by mergeDataFromTrecx, which expects an object with an errors array and uses
	 * it only for DARK records.
	 */
	private String trecxValErrors = null;
	private String oclcNumber = null;
	private String localSystemId = null;
	private String batchStatsXml  = null;
	private ActivitiesSource activitySource = null;
	private long timestamp = 0L;
	private boolean ownRecordReturn = false;
	private String ownRecordDocument = null;
	private boolean isInformatica = false;
	private String loadedRecord = null;
	private List<String> listOfC001 = null;
	
	public DoneData(){}
	
	/**
	 * Each argument is applied only when non-blank, so blank values leave the defaults of null and
	 * 0. A non-numeric timestamp such as 12a is dropped silently, and timestamp stays 0.
	 */
	public DoneData(String recordStatus, String recordId, String timestamp){
		if(StringUtils.isNotBlank(recordStatus)){
			setRecordStatus(ActivitiesRecordStatus.fromString(recordStatus));
		}
		if(StringUtils.isNotBlank(recordId)){
			this.recordId = recordId;
		}
		if(StringUtils.isNotBlank(timestamp)){
			try{
				this.timestamp = Long.parseLong(timestamp);
			}
			catch(NumberFormatException e){}
		}
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getRecordId() {
		return recordId;
	}
	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}
	public long getTrecxTimestamp() {
		return trecxTimestamp;
	}
	public void setTrecxTimestamp(long trecxTimestamp) {
		this.trecxTimestamp = trecxTimestamp;
	}
	/**
	 * A blank or non-numeric value leaves the previous timestamp in place, so 123 sets 123 and a
	 * later abc keeps 123.
	 */
	public void setTrecxTimestamp(String trecxTimestamp){
		if(StringUtils.isNotBlank(trecxTimestamp)){
			try{
				this.trecxTimestamp = Long.parseLong(trecxTimestamp);
			}
			catch(NumberFormatException e){}
		}
	}
	public String getTrecxValErrors() {
		return trecxValErrors;
	}
	public void setTrecxValErrors(String trecxValErrors) {
		this.trecxValErrors = trecxValErrors;
	}
	public String getOclcNumber() {
		return oclcNumber;
	}
	public void setOclcNumber(String oclcNumber) {
		this.oclcNumber = oclcNumber;
	}
	public String getLocalSystemId() {
		return localSystemId;
	}
	public void setLocalSystemId(String localSystemId) {
		this.localSystemId = localSystemId;
	}
	public String getBatchStatsXml() {
		return batchStatsXml;
	}
	public void setBatchStatsXml(String batchStats) {
		this.batchStatsXml = batchStats;
	}
	public ActivitiesRecordStatus getRecordStatus() {
		return recordStatus;
	}
	public void setRecordStatus(ActivitiesRecordStatus recordStatus) {
		this.recordStatus = recordStatus;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isOwnRecordReturn() {
		return ownRecordReturn;
	}

	public void setOwnRecordReturn(boolean ownRecordReturn) {
		this.ownRecordReturn = ownRecordReturn;
	}

	public String getOwnRecordDocument() {
		return ownRecordDocument;
	}

	public void setOwnRecordDocument(String ownRecordDocument) {
		this.ownRecordDocument = ownRecordDocument;
	}

	public boolean isInformatica() {
		return isInformatica;
	}

	public void setInformatica(boolean isInformatica) {
		this.isInformatica = isInformatica;
	}
    
	/**
	 * Lists every field by reflection, including the record documents and the id list.
	 */
	@Override
    public String toString() {
        return ReflectionToStringBuilder.reflectionToString(this);
    }

	public ActivitiesSource getActivitySource() {
		return activitySource;
	}

	public void setActivitySource(ActivitiesSource activitySource) {
		this.activitySource = activitySource;
	}

	public String getLoadedRecord() {
		return loadedRecord;
	}

	public void setLoadedRecord(String loadedRecord) {
		this.loadedRecord = loadedRecord;
	}

	/**
	 * Returns the stored list itself, and the setter keeps the caller's list, so a change made on
	 * either side is seen on the other.
	 */
	public List<String> getListOfC001() {
		return listOfC001;
	}

	public void setListOfC001(List<String> listOfC001) {
		this.listOfC001 = listOfC001;
	}
}
