package org.fenrotra.ingest.util.parsers;

import java.util.ArrayList;
import java.util.Map;

/**
 * Flattens the records into pairs.
 *
 */
public interface FlattenerParser {

    /**
     * Returns an ArrayList of key value pairs after parsing and flattening the
     * source byte[].
     *
     * @param source raw record bytes
     * @return flattened key value pairs
     */
    public ArrayList<Map.Entry<String, String>> parse(byte[] source);


}
