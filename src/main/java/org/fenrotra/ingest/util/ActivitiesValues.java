/*
 * Holds shared constants for the Activities table: its name, the type and data-type strings
 * written into rows, and the byte forms of the data column family and other column names used for
 * HBase cells.
 */
package org.fenrotra.ingest.util;

import org.apache.hadoop.hbase.util.Bytes;

public class ActivitiesValues {

    public static final String ACTIVITIES = "Activities";
    public static final String INGEST = "ingest";
    public static final String WORLDCAT = "worldcat";
    public static final String BIB_DATA_TYPE = "bib";
    public static final String HOLD_DATA_TYPE = "hold";
    public static final String LHR_DATA_TYPE = "lhr";
    public static final byte[] DATA_BYTES = Bytes.toBytes( "data" );
    public static final byte[] DOCUMENT_BYTES = Bytes.toBytes( "document" );
    public static final byte[] META_INST_SYMBOL_BYTES = Bytes.toBytes( "meta:institutionSymbol" );
    public static final String XML = "xml";
}
