/*
 * Flattens CDF XML by passing it to RegexXMLParser, with "i1 i2" as the attribute names, and keeps
 * only the entries whose path ends in "/text()", in the delegate's order and unchanged.
 */
package org.fenrotra.ingest.util.parsers;

import java.util.ArrayList;
import java.util.Map;

/**
 * Parser for CDF files
 */
public class CDFParser implements FlattenerParser {

    public static final String ATTR_TAGS = "i1 i2";
    private RegexXMLParser delegate = new RegexXMLParser(ATTR_TAGS);

    public CDFParser() {

    }

    public ArrayList<Map.Entry<String, String>> parse(byte[] source) {
        ArrayList<Map.Entry<String, String>> ret = new ArrayList<Map.Entry<String, String>>();
        ArrayList<Map.Entry<String, String>> paths = delegate.parse(source);

        for (Map.Entry<String, String> entry : paths) {
            if(entry.getKey().endsWith("/text()")) {
                ret.add(entry);
            }
        }
        return ret;
    }

}
