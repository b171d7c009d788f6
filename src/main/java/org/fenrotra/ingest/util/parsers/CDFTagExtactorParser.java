/*
 * Flattens CDF XML through RegexXMLParser and renames text-node paths into short mapping keys.
 * Each key drops its first path step and the trailing "/text()". Paths whose remainder starts with
 * 'c' are kept as they are. Paths that start with 'v' and end in "/d" lose the "/d" and have "/s"
 * replaced by "_". All other paths are dropped.
 */
package org.fenrotra.ingest.util.parsers;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

/**
 * Extracts the mappings from a cdf.
 */
public class CDFTagExtactorParser implements FlattenerParser {

    String[] tags;
    private RegexXMLParser delegate = new RegexXMLParser();

    public CDFTagExtactorParser() {

    }

    public ArrayList<Map.Entry<String, String>> parse(byte[] source) {
        ArrayList<Map.Entry<String, String>> ret = new ArrayList<Map.Entry<String, String>>();
        ArrayList<Map.Entry<String, String>> paths = delegate.parse(source);

        for (Map.Entry<String, String> entry : paths) {
            if(entry.getKey().endsWith("/text()")) {
                String path = entry.getKey().substring(entry.getKey().indexOf("/", 1) + 1, entry.getKey().lastIndexOf("/"));
                if(path.charAt(0) == 'c'){
                    ret.add(new AbstractMap.SimpleEntry(path, entry.getValue()));
                } else if(path.charAt(0) == 'v' && path.endsWith("/d")){
                    path = path.substring(0, path.length() - 2);
                    path = path.replace("/s", "_");
                    ret.add(new AbstractMap.SimpleEntry(path, entry.getValue()));
                }
            }
        }
        return ret;
    }

}
