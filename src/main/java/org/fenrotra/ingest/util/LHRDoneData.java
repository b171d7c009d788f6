/*
 * Carries one completed LHR activity. It holds either a batch stats document with its timestamp,
 * file name and row type, or an ingest record id with its status. Fields are filled through the
 * constructor and setters, and the class is serializable so instances can be passed along as data.
 */
package org.fenrotra.ingest.util;

import java.io.Serializable;

import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;

public class LHRDoneData implements Serializable{

    private static final long serialVersionUID = 1L;
    private String batchStatDocument;
    private String timestamp;
    private LHRRowType lhrType;
    private String fileName;
    private String recordId;
    private ActivitiesRecordStatus recordStatus;
    
    /**
     * These names must match the stored lhrType text exactly, because both the constructor and
     * setLhrType convert it with valueOf.
     */
    public enum LHRRowType{
        LHRS,
        LHRD,
        INGEST
    }
    
    public LHRDoneData(){
    }
    
    public LHRDoneData(String batchStatDocument, String lhrType){
        this.batchStatDocument = batchStatDocument;
        // valueOf is case-sensitive. It throws IllegalArgumentException for an unknown name and
        // NullPointerException for null, so "lhrs" fails while "LHRS" works.
        this.lhrType = LHRRowType.valueOf(lhrType);
    }
    
    public String getBatchStatDocument() {
        return batchStatDocument;
    }

    public void setBatchStatDocument(String batchStatDocument) {
        this.batchStatDocument = batchStatDocument;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public LHRRowType getLhrType() {
        return lhrType;
    }

    public void setLhrType(String lhrType) {
        this.lhrType = LHRRowType.valueOf(lhrType);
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

	public ActivitiesRecordStatus getRecordStatus() {
		return recordStatus;
	}

	public void setRecordStatus(ActivitiesRecordStatus recordStatus) {
		this.recordStatus = recordStatus;
	}
    
    
    
}
