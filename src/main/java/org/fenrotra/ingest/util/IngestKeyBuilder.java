package org.fenrotra.ingest.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Map;

/**
 * Row keys are a 32-byte SHA-256 digest followed by a fixed-width number. The digest object is
 * reused per instance, so one instance must not be shared across threads.
 */
public class IngestKeyBuilder {

    private final MessageDigest MD;

    public IngestKeyBuilder() {
        try {
            // SHA-256 is required on every Java platform, so this catch is not expected to run.
            MD = MessageDigest.getInstance( "SHA-256" );
        } catch ( NoSuchAlgorithmException e ) {
            // should never happen
            throw new ExceptionInInitializerError( e );
        }
    }
    
    /**
     * buildIngestBytesTableKey - Generates a byte array of the joined and hashed string arguments plus the offset value for blocking
     * @param args - individual string pieces of the key to use in the hash
     * @param blockOffset - integer offset value
     * @return - bytes array representation
     */
    public byte[] buildIngestBytesTableKey( String[] args, int blockOffset ) {
        return hashPlusInt( args, blockOffset );
    }
    
    /**
     * buildIngestTableKey - Generates a byte array of the hashed record id plus the epoch timestamp
     * @param recordId - id value of the record
     * @param datetime - timestamp of the record
     * @return - bytes array representation
     */
    public byte[] buildIngestTableKey( String recordId, Date datetime ) {
        // The key is 40 bytes: 32 hash bytes, then the epoch milliseconds big-endian. For
        // non-negative times, one id's keys sort in time order.
        return hashPlusLong( new String[]{recordId}, datetime.getTime() );
    }
    
    /**
     * buildIngestTableScanKeys - Generates byte arrays of the hashed record id, one of the hash alone and
     * another with max epoch value in order to filter a scan to a particular Ingest record id
     * @param recordId - Ingest record id, not hashed
     * @return - Map entry of a minimum starting key and maximum ending key
     */
    public Map.Entry<byte[], byte[]> buildIngestTableScanKeys( String recordId ) {
        // The bare 32-byte hash sorts before every 40-byte key with the same hash, so it starts
        // the scan. The end key uses Long.MAX_VALUE.
        return new AbstractMap.SimpleEntry<byte[], byte[]>(hash( new String[]{recordId} ), hashPlusLong( new String[]{recordId}, Long.MAX_VALUE ));
    }

    private byte[] hashPlusLong( String[] args, long val ) {
        byte[] hash = hash( args );
        byte[] b = new byte[8];
        // Filled from index 7 down to 0, which makes it big-endian: val 1 gives 00 00 00 00 00 00
        // 00 01.
        for ( int i = 7; i > 0; i-- ) {
            b[i] = (byte) val;
            val = val >>> 8;
        }
        b[0] = (byte) val;

        byte[] ret = new byte[hash.length + b.length];
        System.arraycopy( hash, 0, ret, 0, hash.length );
        System.arraycopy( b, 0, ret, hash.length, b.length );
        return ret;
    }
    
    /**
     * Appends 4 bytes taken from val after the hash, giving a 36-byte key.
     */
    private byte[] hashPlusInt( String[] args, int val ) {
        byte[] hash = hash( args );
        byte[] b = new byte[4];
        for ( int i = 3; i > 0; i-- ) {
            b[i] = (byte) val;
            val = val >>> 8;
        }
        b[0] = (byte) val;

        byte[] ret = new byte[hash.length + b.length];
        System.arraycopy( hash, 0, ret, 0, hash.length );
        System.arraycopy( b, 0, ret, hash.length, b.length );
        return ret;
    }

    private byte[] hash( String[] strings ) {
        // Strings are hashed back to back with no separator, so {"ab","c"} and {"a","bc"} give the
        // same key. Non-ASCII text hashes according to the platform default charset.
        MD.reset();
        for ( String item : strings ) {
            MD.update( item.getBytes() );
        }
        return MD.digest();
    }

    /**
     * Produces lower-case hex with two characters per byte, so a 32-byte hash gives 64 characters.
     */
    public String bytesToHex( byte[] bytes ) {
        StringBuffer hexString = new StringBuffer();

        for ( int i = 0; i < bytes.length; i++ ) {
            String hex = Integer.toHexString( 0xFF & bytes[i] );
            // Pads single-digit bytes, so 0x0A becomes "0a" rather than "a".
            if ( hex.length() == 1 ) {
                hexString.append( '0' );
            }
            hexString.append( hex );
        }

        return hexString.toString();
    }
}
