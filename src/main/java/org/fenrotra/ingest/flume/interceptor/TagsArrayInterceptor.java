/*
 * Turns a parsed record into a JSON array with one object per flattened entry and stores it in the
 * json.tag_array header. The recordSchema header picks the parser. Each entry key is split on
 * underscore and its [n] indexes are dropped. The field, an optional field_subfield name and the
 * raw value are then written in the order the parser returned the entries. Repeated fields stay as
 * separate objects instead of being merged.
 */
package org.fenrotra.ingest.flume.interceptor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.interceptor.Interceptor;
import org.fenrotra.ingest.util.parsers.CSVParserFlattener;
import org.fenrotra.ingest.util.parsers.FlattenerParser;
import org.fenrotra.ingest.util.parsers.MarcParser;
import org.fenrotra.ingest.util.parsers.MarcXMLTagExtactorParser;

/**
 * Interceptor designed to produces array of metadata tags for the records
 * @see Interceptor
 */
public class TagsArrayInterceptor implements Interceptor {

    /**
     * Holds a reference to supported FlattenerParsers
     */
    private Hashtable<String, FlattenerParser> parsers = new Hashtable<String, FlattenerParser>();
    /**
     * Matches a bracketed decimal index such as [0], with the digits in group 1.
     */
    private Pattern counterPattern = null;

    private TagsArrayInterceptor(String attrTags) {
        parsers.put("marcxml", new MarcXMLTagExtactorParser(attrTags));
        parsers.put("marc", new MarcParser(attrTags));
        parsers.put("csv", CSVParserFlattener.getInstance());
        this.counterPattern = Pattern.compile("\\[(\\d+)\\]");
    }

    public void initialize() {
    }

    public void close() {
    }

    @Override
    public Event intercept(Event event) {
        Map<String, String> headers = event.getHeaders();
        String recordFormat = headers.get("recordSchema");
        // Hashtable rejects null keys, so an event without recordSchema throws
        // NullPointerException here. A schema that is present but not registered yields an empty
        // array header.
        FlattenerParser parser = parsers.get(recordFormat);
        ArrayList<Map.Entry<String, String>> result = null;
        if (parser == null)
            result = new ArrayList<Map.Entry<String, String>>();
        else
            result = parser.parse(event.getBody());

        JsonArray ja = new JsonArray();
        for (Map.Entry<String, String> entry : result) {
            String[] fieldsAndSubfields=entry.getKey().split("_");
            String tag=fieldsAndSubfields[0];
            Matcher m = counterPattern.matcher(tag);
            boolean fieldIsIndexed = m.find();
            // For example, key 245[1]_a[0] with value Title yields {field: 245, subfield: 245_a,
            // value: Title}.
            String simpleTag = fieldIsIndexed ? tag.substring(0, tag.indexOf("[")) : tag;
            JsonObject jo = new JsonObject();
            jo.addProperty("field", simpleTag);
            // A key with no underscore, or with more than one, gets no subfield property, only
            // field and value.
            if (fieldsAndSubfields.length==2){
                String subfield = fieldsAndSubfields[1];
            	Matcher m1 = counterPattern.matcher(subfield);
                boolean subfieldIsIndex = m1.find();
                String simpleSubfieldTag = subfieldIsIndex ? subfield.substring(0, subfield.indexOf("[")) : subfield;
                jo.addProperty("subfield", simpleTag+"_"+simpleSubfieldTag);
            }
            jo.addProperty("value", entry.getValue());
            ja.add(jo);
        }
        headers.put("json.tag_array", ja.toString());
		
        event.setHeaders(headers);
        return event;
    }

    /**
     * Calls {@link #intercept(org.apache.flume.Event)} incrementally to each event
     */
    public List<Event> intercept(List<Event> events) {
        // intercept(Event) never returns null here, so no event is removed and the list is
        // returned unchanged in order.
        Iterator<Event> iterator = events.iterator();
        while (iterator.hasNext()) {
            Event next = intercept(iterator.next());
            if (next == null) {
                iterator.remove();
            }
        }
        return events;
    }

    /**
     * Builder which builds new instances of the TagsArrayInterceptor
     */
    public static class Builder implements Interceptor.Builder {
        private static final String ATTRS = "attributes";

        /**
         * Fixed value handed to both MARC parser constructors. configure leaves it untouched.
         */
        private String attrTags = "tag code";

        public void configure(Context context) {
        }

        public Interceptor build() {
            return new TagsArrayInterceptor(attrTags);
        }
    }
}
