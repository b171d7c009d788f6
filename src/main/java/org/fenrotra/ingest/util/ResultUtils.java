package org.fenrotra.ingest.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class ResultUtils {
    /**
     * getStringOrNull - returns the value of the specified column in String form.
     * 
     * @param result - HBase Result to search
     * @param qualifier - column to search
     * @return - String value of the column or null if the expected data was not found
     */
    public static String getStringOrNull( Result result, byte[] qualifier ) {
        // Reads from the "data" family.
        return getStringOrNull( result, ActivitiesValues.DATA_BYTES, qualifier );
    }

    /**
     * getStringOrNull - returns the value of the specified column in String form. Same as getStringOrNull[qualifier], but includes a
     * column family in this case, rather than "data"
     * 
     * @param result - HBase Result to search
     * @param family - column family
     * @param qualifier - column to search
     * @return - String value of the column or null if the expected data was not found
     */
    public static String getStringOrNull( Result result, byte[] family, byte[] qualifier ) {
        // A missing cell gives null, but an empty stored value gives "". Callers that test
        // blankness treat both alike.
        byte[] bytes = result.getValue( family, qualifier );
        String out = null;
        if ( bytes != null ) {
            try {
                out = new String( bytes, "UTF-8" );
            }
            catch ( UnsupportedEncodingException e ) {
                // UTF-8 is always supported by Java, so this fallback does not run in practice.
                out = new String( bytes );
            }
        }
        return out;
	}
	
	/**
	 * Returns the text after prefix plus one delimiter character, for qualifiers whose first part
	 * equals prefix ignoring case. Prefix "lhr" with ":" turns "lhr:123" into "123". delimiter is
	 * a regex, so "." or "|" need escaping.
	 */
	public static List<String> getColumnSuffixes( Result result, byte[] familyBytes, String prefix, String delimiter ) {
		List<String> columns = new ArrayList<String>();
		Map<byte[], byte[]> dataMap = result.getFamilyMap( familyBytes );

		for ( Map.Entry<byte[], byte[]> entry : dataMap.entrySet() ) {
			String qualifier = Bytes.toString( entry.getKey() );
			String[] qualifierParts = qualifier.split( delimiter );
			// The length check drops a bare "lhr:" that has nothing after the delimiter.
			if ( qualifierParts[0].equalsIgnoreCase( prefix ) && qualifier.length() > ( prefix.length() + 1 ) ) {
				columns.add( qualifier.substring( ( prefix.length() + 1 ) ) );
			}
		}
		return columns;
	}
}
