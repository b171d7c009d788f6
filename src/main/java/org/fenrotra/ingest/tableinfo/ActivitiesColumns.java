/*
 * Names the columns of an Activities row. Each constant pairs its column name with the bytes of
 * that name, which callers pass as HBase qualifiers. fromString maps a stored name back to its
 * constant.
 */
package org.fenrotra.ingest.tableinfo;

public enum ActivitiesColumns {
    DOCUMENT( "document" ),
    RECORD_ID( "recordId" ),
    TIMESTAMP( "timestamp" ),
    TYPE( "type" ),
    SOURCE( "source" ),
    LOCAL_SYSTEM_ID( "localSystemId" ),
    OCLC_NUMBER( "oclcNumber" ),
    RECORD_STATUS( "recordStatus" ),
    INGEST_PROFILE( "ingestProfile" ),
    FILENAME( "fileName" ),
    BATCH_STATS( "batchStats" ),
    FILE_TIMESTAMP( "fileTimestamp" ),
    OWN_RECORD_RETURN( "ownRecordReturn" ),
    OWN_RECORD_DOCUMENT( "ownRecordDocument" ),
    IS_INFORMATICA( "isInformatica" ),
    INGEST_KEY( "ingestKey" ),
    LHR_ID( "lhrId" ),
    LHR_TYPE( "lhrType" ),
    LHR_DOCUMENT( "lhrDocument" ),
    HOLDING_RESPONSE( "holdingResponse" ),
    IS_UNRESOLVED( "isUnresolved" ),
    TRECX_VAL_ERRORS( "valErrors" ),
    DATA_TYPE( "dataType" ),
    DOC_TYPE( "docType" ),
    PROCESS_ID( "processId" ),
    TRANSACTION_ID( "transactionId" );

    private String          columnName;
    private byte[]          bytes;

    private ActivitiesColumns( String columnName ) {
        this.columnName = columnName;
        // The bytes use the platform default charset and are computed once per constant, so
        // getColumnBytes hands out the same array on every call.
        bytes = columnName.getBytes();
    }
    
    public String getColumnName(){
        return this.columnName;
    }
    
    public byte[] getColumnBytes(){
        return this.bytes;
    }

    /**
     * fromString - Returns specific enum matching a string value
     * @param text - string value to match to enum
     * @return - matching enum value or null for no match
     */
    public static ActivitiesColumns fromString(String text) {
        if (text != null) {
          for (ActivitiesColumns a : ActivitiesColumns.values()) {
            // The match ignores case, so "RECORDID" yields RECORD_ID. Null text or no match
            // returns null rather than throwing.
            if (text.equalsIgnoreCase(a.getColumnName())) {
              return a;
            }
          }
        }
        return null;
      }

}
