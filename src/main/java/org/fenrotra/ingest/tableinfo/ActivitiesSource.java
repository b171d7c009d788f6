/*
 * Lists the sources that write Activities rows. getValue gives the lowercase string stored in the
 * source column, which readers compare against when they filter rows.
 */
package org.fenrotra.ingest.tableinfo;

public enum ActivitiesSource {
    INGEST_FEEDBACK( "ingestfeedback" ),
    REMOVE_DARK_BIB_FEEDBACK( "removedarkbibfeedback" ),
    LHR_FEEDBACK( "lhrfeedback" ),
    LHR_BATCH_STATS( "lhrbatchstats" ),
    TRECX_FEEDBACK( "trecxfeedback" ),
    JOURNAL_FEEDBACK( "journalfeedback" );
    
    private String          value;

    private ActivitiesSource(String value){
        this.value = value;
    }
    
    public String getValue(){
        return this.value;
    }
}
