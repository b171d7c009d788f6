/*
 * Pulls ingest details out of a feedback document by plain substring search between data_ tags
 * rather than XML parsing, and keeps them in serializable fields read through getters. The dark
 * and light flags come from counters inside the batch stats fragment.
 */
package org.fenrotra.ingest.util;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class IngestActivity implements Serializable{

    private static final long serialVersionUID = 1L;
    private String ingestProfile = null;
    private String batchStats = null;
    private boolean ownRecordReturn = false;
    private String ownRecordDocument = null;
    private String isInformatica = null;
    private boolean isDark = false;
    private boolean isLight = false;
  
    public IngestActivity(){
    }
    
    public IngestActivity(String document){
        // substringBetween returns null for a missing tag or a null document, so each such field
        // stays null. Only the first occurrence of a tag is read.
        ingestProfile = StringUtils.substringBetween( document, "<data_ingestProfile>", "</data_ingestProfile>");
        batchStats = StringUtils.substringBetween( document, "<data_batchStats>", "</data_batchStats>");
        // parseBoolean is true only for a case-insensitive "true", so a missing or different value
        // leaves ownRecordReturn false.
        ownRecordReturn = Boolean.parseBoolean(StringUtils.substringBetween( document, "<data_ownRecordReturn>", "</data_ownRecordReturn>"));
        ownRecordDocument = StringUtils.substringBetween( document, "<data_ownRecordReturnDoc>", "</data_ownRecordReturnDoc>");        
        isInformatica = StringUtils.substringBetween(document, "<data_isInformatica>", "</data_isInformatica>");
        if(StringUtils.isNotBlank(batchStats)){
            // A flag is set only when its counter is exactly "1", so a value of "2" or " 1" marks
            // the batch as neither dark nor light.
            isDark = "1".equals(StringUtils.substringBetween(batchStats, "<addedToWorldcatNotIndexed>", "</addedToWorldcatNotIndexed>"));
            isLight = "1".equals(StringUtils.substringBetween(batchStats, "<addedToWorldcatIndexed>", "</addedToWorldcatIndexed>"));
        }
    }
    
    public String getIngestProfile(){
        return ingestProfile;
    }
    
    public boolean isOwnRecordReturn(){
        return ownRecordReturn;
    }
    
    public String getOwnRecordDocument(){
        return ownRecordDocument;
    }
    
    public boolean isDark(){
        return isDark;
    }
    
    public boolean isLight(){
        return isLight;
    }
    
    public String getBatchStats(){
        return batchStats;
    }
        
    public String getIsInformatica(){
        return isInformatica;
    }
}
