/*
 * Serializable holder for the five string values that getActivityRowsFromJournal pulls from a
 * dark-to-light journal row and that getPutsForDarkToLight and getJsonIndexing read. It has a
 * no-argument constructor, a full constructor and plain getters and setters.
 */
package org.fenrotra.ingest.util.journalupdate;

import java.io.Serializable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * DTO for JournalData
 */
public class JournalData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves all five fields null until the setters fill them.
     */
    public JournalData() {
        super();
    }

    /**
     * The arguments come in a different order from the fields: createDate is third, before
     * processId and transactionId.
     */
    public JournalData(String ingestKey, String oclcNumber, String createDate, String processId, String transactionId) {
        this.ingestKey = ingestKey;
        this.oclcNumber = oclcNumber;
        this.processId = processId;
        this.transactionId = transactionId;
        this.createDate = createDate;
    }

    private String ingestKey;
    private String oclcNumber;
    private String processId;
    private String transactionId;
    /**
     * When built by getActivityRowsFromJournal, this holds epoch milliseconds as a decimal string,
     * or null if the journal date could not be parsed.
     */
    private String createDate;

    public String getIngestKey() {
        return ingestKey;
    }

    public void setIngestKey(String ingestKey) {
        this.ingestKey = ingestKey;
    }

    public String getOclcNumber() {
        return oclcNumber;
    }

    public void setOclcNumber(String oclcNumber) {
        this.oclcNumber = oclcNumber;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String toString() {
        // Prints every field by reflection, so new fields appear in log output without changes
        // here.
        return ReflectionToStringBuilder.reflectionToString(this);
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

}
