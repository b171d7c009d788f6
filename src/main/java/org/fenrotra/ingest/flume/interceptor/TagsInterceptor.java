/*
 * Rebuilds a flattened record as a nested JSON object and stores it in the json.tag header. The
 * recordSchema header picks a parser. Each key tag[n]_code[m] is placed by its shape: an indexed
 * field becomes an array of occurrences, a plain field with no subfield a single value, and a
 * plain field with a subfield an object. Subfield values go through updateWithSubfieldsData, which
 * also builds a raw text line for each occurrence.
 */
package org.fenrotra.ingest.flume.interceptor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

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
import org.fenrotra.ingest.util.parsers.CDFTagExtactorParser;
import org.fenrotra.ingest.util.parsers.CSVParserFlattener;
import org.fenrotra.ingest.util.parsers.FlattenerParser;
import org.fenrotra.ingest.util.parsers.MarcParser;
import org.fenrotra.ingest.util.parsers.MarcXMLTagExtactorParser;

/**
 * Interceptor designed to produce a JSON object of all tags
 * @see Interceptor
 */
public class TagsInterceptor implements Interceptor {

    /**
     * Holds a reference to supported FlattenerParsers
     */
    private Hashtable<String, FlattenerParser> parsers = new Hashtable<String, FlattenerParser>();
    private Pattern counterPattern = null;
    
    private TagsInterceptor(String attrTags) {
        parsers.put("marcxml", new MarcXMLTagExtactorParser(attrTags));
        parsers.put("marc", new MarcParser(attrTags));
        parsers.put("cdf", new CDFTagExtactorParser());
        parsers.put("csv", CSVParserFlattener.getInstance());
        this.counterPattern=Pattern.compile("\\[(\\d+)\\]");
    }

    public void initialize() {
    }

    public void close() {
    }

    @Override
    public Event intercept(Event event) {
        Map<String, String> headers = event.getHeaders();
        String recordFormat = headers.get("recordSchema");
        // Hashtable rejects null keys, so a missing recordSchema header throws
        // NullPointerException. An unregistered schema yields {}.
        FlattenerParser parser = parsers.get(recordFormat);
        ArrayList<Map.Entry<String, String>> result = null;
        if (parser == null)
            result = new ArrayList<Map.Entry<String, String>>();
        else
            result = parser.parse(event.getBody());
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> entry : result) {
        	String[] fieldsAndSubfields=entry.getKey().split("_");
        	String tag=fieldsAndSubfields[0];
            Matcher m = this.counterPattern.matcher(tag);
            boolean fieldIsIndexed = m.find();
            String simpleTag = fieldIsIndexed ? tag.substring(0, tag.indexOf("[")) : tag;
            JsonElement je=json.get(simpleTag);
            // The first entry seen for a field fixes its container. For example, 245_a creates an
            // object, 650[0]_a an array and 001 a plain value.
            if (je == null) {
            	if (fieldIsIndexed)
            		je = new JsonArray();
            	else{
            		if (fieldsAndSubfields.length == 1){
            			je = new JsonPrimitive(entry.getValue());
                	}
                	else{
                		je = new JsonObject();
                	}
            	}
                json.add(simpleTag, je);
            }
            if (je instanceof JsonArray){
            	JsonArray ja=(JsonArray)je;
            	if (fieldsAndSubfields.length == 1){
            		ja.add(new JsonPrimitive(entry.getValue()));
            	}
            	else{
            		// m still holds the field's match, so group 1 is the occurrence number n taken
            		// from tag[n].
            		int index = Integer.valueOf(m.group(1));
                	JsonObject jos=null;
            		// A new occurrence object is appended at the end, so element n lines up with
            		// index n only when indexes arrive in rising order from 0.
            		if (ja.size() > index)
            			jos = (JsonObject) ja.get(index);
            		else{
                		jos = new JsonObject();
                		jos.addProperty("raw","");
                		ja.add(jos);
            		}
            		updateWithSubfieldsData(entry.getValue(),fieldsAndSubfields[1],simpleTag,jos);
            	}
            }
            if (je instanceof JsonObject){
            	JsonObject jos = (JsonObject) je;
            	// An object created above has no raw yet. Setting it once lets the helper append
            	// to it.
            	if (jos.get("raw") == null)
            		jos.addProperty("raw","");
            	updateWithSubfieldsData(entry.getValue(),fieldsAndSubfields[1],simpleTag,jos);
            }
            
        }
        headers.put("json.tag", json.toString());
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
     * Stores one subfield value under simpleTag_code in the occurrence object jos and appends it
     * to the object's raw text. For example, value Title with subfield a[0] and tag 245, on an
     * object whose raw is empty, gives 245_a: [Title] and raw " $a Title". A second call with a[1]
     * and Sub extends the array and makes raw " $a Title $a Sub".
     */
    private void updateWithSubfieldsData(String value, String subfield, String simpleTag, JsonObject jos){
    	Matcher m1 = this.counterPattern.matcher(subfield);
    	boolean subfieldIsIndexed = m1.find();
    	String simpleSubfieldTag = subfieldIsIndexed ? subfield.substring(0, subfield.indexOf("[")) : subfield;
    	JsonElement jes=jos.get(simpleTag+"_"+simpleSubfieldTag);
    	if (jes==null){
    		if (subfieldIsIndexed){
    			JsonArray jas=new JsonArray();
    			jas.add(new JsonPrimitive(value));
    			jos.add(simpleTag+"_"+simpleSubfieldTag, jas);
    		}
    		else
    			jos.addProperty(simpleTag+"_"+simpleSubfieldTag, value);
    	}
    	else{
			((JsonArray) jes).add(new JsonPrimitive(value));
    	}
    	// Both callers set raw beforehand, since a missing property would return null and fail
    	// here.
    	String raw=jos.get("raw").getAsString();
    	jos.addProperty("raw", raw+" $"+simpleSubfieldTag+" "+value);
    }
    
    /**
     * Builder which builds new instances of the TagsInterceptor
     */
    public static class Builder implements Interceptor.Builder {
        private static final String ATTRS = "attributes";
        private String attrTags = "tag code";

        public void configure(Context context) {
        }

        public Interceptor build() {
            return new TagsInterceptor(attrTags);
        }
    }
}
