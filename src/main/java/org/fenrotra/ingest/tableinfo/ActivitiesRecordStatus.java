package org.fenrotra.ingest.tableinfo;

/**
 * Status strings stored in the recordStatus column.
 */
public enum ActivitiesRecordStatus {
    LIGHT( "light" ),
    DARK( "dark" ),
    GRAY( "gray" ),
    WAITING( "waiting" ),
    SUCCESS( "success" ),
    ERROR( "error" ),
    NOT_LOADED( "notLoaded" );
    
    private String          value;

    private ActivitiesRecordStatus(String value){
        this.value = value;
    }
    
    public String getValue(){
        return this.value;
    }
    
    
    /**
     * fromString - Returns specific enum matching a string value
     * @param text - string value to match to enum
     * @return - matching enum value or null for no match
     */
    public static ActivitiesRecordStatus fromString(String text) {
        // Matches the stored value case-insensitively. "NOTLOADED" maps to NOT_LOADED, but
        // "NOT_LOADED" returns null, as do null and unknown text.
        if (text != null) {
          for (ActivitiesRecordStatus a : ActivitiesRecordStatus.values()) {
            if (text.equalsIgnoreCase(a.getValue())) {
              return a;
            }
          }
        }
        return null;
      }
}
