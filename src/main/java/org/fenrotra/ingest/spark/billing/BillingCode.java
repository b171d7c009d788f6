/*
 * Enumerates billing events, each holding the fixed code string that getCode returns. Every
 * constant passes a code, so getCode never returns null.
 */
package org.fenrotra.ingest.spark.billing;

public enum BillingCode {
    BIB_CREATE("BIB3132"),
    BIB_REPLACE("BIB3135"),
    BIB_UNLINK_029("BIB3133"),
    BIB_UNLINK_029_NO_UPDATE_NEEDED("BIB3305"),
    HOLD_ADD_NEW("BIB3134"),
    HOLD_ADD_EXISTING("BIB3303"),
    HOLD_DELETE("BIB3136"),
    RECORD_ENRICHMENT("BIB3304"),
    OWN_RECORD_RETURN("BIB5568");

    private String code = null;

    private BillingCode(){

    }

    private BillingCode(String code){
        this.code = code;
    }

    public String getCode(){
        return code;
    }
}
