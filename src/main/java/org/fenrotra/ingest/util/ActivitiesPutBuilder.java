package org.fenrotra.ingest.util;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitiesPutBuilder {
    private final static Logger LOG = LoggerFactory.getLogger( ActivitiesPutBuilder.class );

    /**
     * getPutFromMap - Generates an HBase Put built from a map of string data which will be added to an Activities row
     * @param rowKey - value that will be used as the "recordId" in Activities, must not be blank
     * @param timestamp - timestamp value, in epoch format, used by Activities, must not be blank
     * @param type - "type" that matches the "source" table or program that generated timestamp, must not be blank
     * @param source - source that generated the update, must not be blank (this will likely come from an Activities "source" enum)
     * @param putMap - Map of data for the Activities table indexed by column name (this can be the last piece in the key or other
     *        additional information needed for an Activities row), can be empty (but not null) if only the id, timestamp, etc.
     *        are needed
     * @return - An HBase Put or null if the all of the required input parameters were not supplied
     */
    public static Put getPutFromMap( String rowKey, String timestamp, String type, String source, Map<ActivitiesColumns, String> putMap ) {

        // Returns null rather than throwing when a required piece is blank, so callers must check
        // before submitting.
        Put put = null;

        if ( StringUtils.isNotBlank( rowKey ) && StringUtils.isNotBlank( timestamp ) && StringUtils.isNotBlank( type ) && StringUtils.isNotBlank( source ) ) {

            // The row key is the SHA-256 of rowKey followed by the timestamp as an 8-byte
            // big-endian long. The timestamp is used unscaled as milliseconds, and non-numeric
            // text throws NumberFormatException.
            put = new Put( new IngestKeyBuilder().buildIngestTableKey( rowKey, new Date( Long.parseLong( timestamp ) ) ) );
            // The four required columns are always written to the data family.
            put.addColumn( ActivitiesValues.DATA_BYTES, ActivitiesColumns.RECORD_ID.getColumnBytes(), Bytes.toBytes( rowKey ) );
            put.addColumn( ActivitiesValues.DATA_BYTES, ActivitiesColumns.TIMESTAMP.getColumnBytes(), Bytes.toBytes( timestamp ) );
            put.addColumn( ActivitiesValues.DATA_BYTES, ActivitiesColumns.TYPE.getColumnBytes(), Bytes.toBytes( type ) );
            put.addColumn( ActivitiesValues.DATA_BYTES, ActivitiesColumns.SOURCE.getColumnBytes(), Bytes.toBytes( source ) );

            // putMap must not be null. An empty map adds nothing beyond the four required columns.
            for ( Map.Entry<ActivitiesColumns, String> entry : putMap.entrySet() ) {
                put.addColumn( ActivitiesValues.DATA_BYTES, entry.getKey().getColumnBytes(), getPutBytes( entry.getValue() ) );
            }
        }
        else {
            LOG.info( "Missing required key piece(s), row not added" );
        }

        return put;

    }

    /**
     * Null, empty or whitespace-only input is stored as an empty value rather than skipped, so the
     * column still appears in the row.
     */
    public static byte[] getPutBytes( String input ) {

        byte[] put = Bytes.toBytes( "" );

        if ( StringUtils.isNotBlank( input ) ) {
            put = Bytes.toBytes( input );
        }

        return put;
    }

}
