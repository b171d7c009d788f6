/*
 * Counts the fields of a parsed record and writes two JSON summaries into the event's headers. The
 * recordSchema header picks a parser from the table filled in the constructor. That parser
 * flattens the body into key/value entries whose keys take the form tag[n]_code[m]. A first pass
 * counts entries per field or field_subfield with the [n] indexes removed and stores them as an
 * array under json.tag_count_array. A second pass records, per field, one more than its index
 * under json.field_count.
 */
package org.fenrotra.ingest.flume.interceptor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
 * Interceptor designed to produces and counts all tags
 * @see Interceptor
 */
public class TagCounterInterceptor implements Interceptor {

    /**
     * Holds a reference to supported FlattenerParsers
     */
    private Hashtable<String, FlattenerParser> parsers = new Hashtable<String, FlattenerParser>();
    /**
     * Matches a bracketed decimal index such as [3], with the digits in group 1.
     */
    private Pattern counterPattern = null;
    
    private TagCounterInterceptor(String attrTags) {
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
        // NullPointerException here. Only a schema that is present but not registered falls back
        // to the empty list, which gives an empty array and an empty object.
        FlattenerParser parser = parsers.get(recordFormat);
        ArrayList<Map.Entry<String, String>> result = null;
        if (parser == null)
            result = new ArrayList<Map.Entry<String, String>>();
        else
            result = parser.parse(event.getBody());
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> entry : result) {
            // Only the first two underscore parts are used. For example, 245[0]_a[1] gives field
            // 245[0] and subfield a[1].
            String[]fieldsAndSubfields=entry.getKey().split("_");
            String tag=fieldsAndSubfields[0];
            Matcher m = this.counterPattern.matcher(tag);
            boolean fieldIsIndexed = m.find();
            String simpleTag = fieldIsIndexed ? tag.substring(0, tag.indexOf("[")) : tag;
            String jsonAttr=simpleTag;
            if (fieldsAndSubfields.length>1){
            	String subfield=fieldsAndSubfields[1];
            	Matcher m1 = this.counterPattern.matcher(subfield);
                boolean subfieldIsIndexed = m1.find();
                String simpleSubfieldTag = subfieldIsIndexed ? subfield.substring(0, subfield.indexOf("[")) : subfield;
            	jsonAttr+="_"+simpleSubfieldTag;
            }
            JsonElement jes=json.get(jsonAttr);
            // Counts occurrences. Entries 245[0]_a[0] and 245[1]_a[0] both map to 245_a, which
            // ends at 2.
            if (jes == null) {
                json.addProperty(jsonAttr, 1);
            } else {
                int count = jes.getAsInt();
                count++;
                json.addProperty(jsonAttr, count);
            }
        }
        // Turns the counts into objects such as {field_subfield: 245_a, count: 2}, in the order
        // the keys were first added.
        JsonArray ja=new JsonArray();
        for(Map.Entry<String, JsonElement> entry:json.entrySet()){
        	JsonObject jo=new JsonObject();
        	jo.addProperty("field_subfield", entry.getKey());
        	jo.add("count", entry.getValue());
        	ja.add(jo);
        }
        
        headers.put("json.tag_count_array", ja.toString());
        
        
        // The second pass starts a fresh object keyed by the whole first key part, with any
        // subfield dropped.
        json = new JsonObject();
        for (Map.Entry<String, String> entry : result) {
            String[] fieldsAndSubfields=entry.getKey().split("_");
            String tag=fieldsAndSubfields[0];
            Matcher m = counterPattern.matcher(tag);
            boolean fieldIsIndexed = m.find();
            if(fieldIsIndexed){
            	String simpleTag = tag.substring(0,tag.indexOf("["));
            	// Takes the digits between [ and the last character, so the tag must end with ].
            	// For example, 650[2] stores 3. When a field has several entries, the last one
            	// seen wins.
            	int count=Integer.valueOf(tag.substring(tag.indexOf("[")+1, tag.length()-1));
            	count=count+1;
                json.addProperty(simpleTag, count);
            }
            else
                json.addProperty(tag, 1);
        }
        headers.put("json.field_count", json.toString());
        
        event.setHeaders(headers);
        return event;
    }

    /**
     * Calls {@link #intercept(org.apache.flume.Event)} incrementally to each event
     */
    public List<Event> intercept(List<Event> events) {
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
     * Builder which builds new instances of the TagCounterInterceptor
     */
    public static class Builder implements Interceptor.Builder {
        private static final String ATTRS = "attributes";

        private String attrTags = "tag code";

        /**
         * Reads nothing from the context, so every built instance uses the fixed attrTags value.
         */
        public void configure(Context context) {
        }

        public Interceptor build() {
            return new TagCounterInterceptor(attrTags);
        }
    }
}
