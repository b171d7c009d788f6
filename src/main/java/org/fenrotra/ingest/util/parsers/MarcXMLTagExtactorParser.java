/*
 * Turns MARCXML text-node paths from RegexXMLParser into keys built from chosen attribute values.
 * The attribute names given to the constructor go both to the delegate and into tags. A path
 * containing "leader" becomes the key "leader". For any other path, each name found in the path
 * adds its quoted value, in constructor order, and the parts are joined with "_".
 */
package org.fenrotra.ingest.util.parsers;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts only the mappings for the tags specified in the
 * constructor.
 *
 */
public class MarcXMLTagExtactorParser implements FlattenerParser {

    String[] tags;
    private RegexXMLParser delegate;
    /**
     * Matches a bracketed repeat counter such as "[2]".
     */
    Pattern counterPattern = Pattern.compile("\\[\\d+\\]");

    public MarcXMLTagExtactorParser(String attrTags) {
        this.delegate = new RegexXMLParser(attrTags);

        this.tags = attrTags.split("\\s+");
    }

    public ArrayList<Map.Entry<String, String>> parse(byte[] source) {
        ArrayList<Map.Entry<String, String>> ret = new ArrayList<Map.Entry<String, String>>();
        ArrayList<Map.Entry<String, String>> paths = delegate.parse(source);
        for (Map.Entry<String, String> entry : paths) {
            if(entry.getKey().endsWith("/text()")) {
                StringBuffer key = new StringBuffer();
                if(entry.getKey().contains("leader")){
                    key.append("leader").append("_");
                } else {
                    for (int i = 0; i < tags.length; i++) {
                        // indexOf finds the first place the name occurs anywhere in the path, not
                        // only as a whole attribute name.
                        int index = entry.getKey().indexOf(tags[i]);
                        if (index > -1) {
                            // Adding the name length plus 2 skips the '=' and the opening quote,
                            // so the value runs up to the next '"'; this relies on the
                            // name="value" form.
                            index = index + tags[i].length() + 2;
                            String tagValue = entry.getKey().substring(index, entry.getKey().indexOf("\"", index));
                            if(tags[i].equals("tag") || tags[i].equals("code")){
                                // For tag and code, a counter between the value and the next '/'
                                // is kept, so a fragment reading 650"][1]/ gives "650[1]".
                                String tmp = entry.getKey().substring(index, entry.getKey().indexOf("/", index));
                                Matcher finder = counterPattern.matcher(tmp);
                                if(finder.find()){
                                    String indexArrayStr = tmp.substring(finder.start(), finder.end());
                                    tagValue = tagValue + indexArrayStr;
                                }
                            }
                            key.append(tagValue.trim().length() == 0 ? "blank" : tagValue).append("_");
                        }
                    }
                }
                ret.add(new AbstractMap.SimpleEntry(key.substring(0, key.length() - 1), entry.getValue()));
            }
        }

        return ret;
    }

}
