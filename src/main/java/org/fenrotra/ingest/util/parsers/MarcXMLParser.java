/*
 * Flattens MARCXML by passing it to RegexXMLParser, with "tag ind1 ind2 code" as the attribute
 * names, and keeps only the entries whose path ends in "/text()", unchanged and in order.
 */
package org.fenrotra.ingest.util.parsers;

import java.util.ArrayList;
import java.util.Map;

/**
 * Parser for XML MARC files
 */
public class MarcXMLParser implements FlattenerParser {

    public static final String ATTR_TAGS = "tag ind1 ind2 code";
    private RegexXMLParser delegate = new RegexXMLParser(ATTR_TAGS);

    public MarcXMLParser() {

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
