package org.fenrotra.ingest.spark.billing;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;

public final class BillingUtils {
    public final static String TIME_ZONE = "Zulu";
    
    private BillingUtils(){
    }

    /**
     * Builds one billing message as a single XML string with no whitespace between elements.
     * productCode and institution are XML-escaped, and timestamp must be epoch milliseconds as
     * accepted by getReportDate.
     */
    public static String getBillingXml(String timestamp, String institution, String productCode, int quantity) throws Exception {
        StringBuilder sb = new StringBuilder();
        // @formatter:off
        sb.append( "<OCLCCustomerTransactionChronicle xmlns=\"http://schemas.fenrotra.org/WCSync/stats\">" )
                .append( "<ProductionDateTime>" )
                .append(getReportDate( timestamp ) )
                .append( "</ProductionDateTime>" )
                .append( "<Source>WCSyncBilling</Source>" )
                .append( "<OrderInfo>" )
                .append( "<ProductCode>" )
                .append( StringEscapeUtils.escapeXml10( productCode ) )
                .append( "</ProductCode>" )
                .append( "<Quantity>" )
                .append( Integer.toString(quantity) )
                .append( "</Quantity>" )
                .append( "</OrderInfo>" )
                .append( "<Customer>" )
                .append( "<InstitutionCode>" )
                .append( StringEscapeUtils.escapeXml10( institution ) )
                .append( "</InstitutionCode>" )
                .append( "</Customer>" )
                .append( "</OCLCCustomerTransactionChronicle>" );
        // @formatter:on

        return sb.toString();
    }

    
    /**
     * Parses the input epoch timestamp string (in milliseconds) and returns a String
     * formatted with SimpleDateFormat in UTC.  So generates
     * something that looks like: '2016-11-30T21:01:01.443Z'
     * @param timestamp - input timestamp string in "epoch" format
     * @return - String of timestamp in ISO 8601 time format
     */
    public static String getReportDate( String timestamp ) throws Exception {
        // Requires a long.
        long millis = Long.parseLong( timestamp );
        
        Date date = new Date( millis );
        // Date and time are formatted separately and joined with a literal 'T' and a trailing 'Z'.
        // Both formatters must use the same zone or the two halves can disagree.
        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
        // "Zulu" is a recognized TimeZone ID for UTC. An unrecognized ID would fall back to GMT
        // without any error.
        dateFormat.setTimeZone( TimeZone.getTimeZone( TIME_ZONE ) );

        // Separator is a literal 'T'.
        SimpleDateFormat timeFormat = new SimpleDateFormat( "HH:mm:ss.SSS" );
        // Keep these formatters local to the call, since SimpleDateFormat instances are not
        // thread-safe.
        timeFormat.setTimeZone( TimeZone.getTimeZone( TIME_ZONE ) );

        return new StringBuilder( dateFormat.format( date ) )
                .append( "T" )
                .append( timeFormat.format( date ) )
                .append( "Z" )
                .toString();
    }
}
