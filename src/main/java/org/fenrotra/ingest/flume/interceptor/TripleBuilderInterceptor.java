/*
 * Turns each parsed record entry into a text triple of the form recordId--key--value and stores
 * them as a JSON string array in the json.triples header. Its parsers are built without the
 * attribute string the tag interceptors pass. The id comes from the recordId header that
 * RecordIdInterceptor writes, so that interceptor must run earlier in the chain.
 */
package org.fenrotra.ingest.flume.interceptor;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.interceptor.Interceptor;
import org.fenrotra.ingest.util.parsers.CDFParser;
import org.fenrotra.ingest.util.parsers.CSVParserFlattener;
import org.fenrotra.ingest.util.parsers.FlattenerParser;
import org.fenrotra.ingest.util.parsers.MarcParser;
import org.fenrotra.ingest.util.parsers.MarcXMLParser;

/**
 * Builds triples from a record
 * @see Interceptor
 */
public class TripleBuilderInterceptor implements Interceptor {

    /**
     * Holds a reference to supported FlattenerParsers
     */
    private Hashtable<String, FlattenerParser> parsers = new Hashtable<String, FlattenerParser>();

    private TripleBuilderInterceptor() {
        parsers.put("marcxml", new MarcXMLParser());
        parsers.put("marc", new MarcParser());
        parsers.put("cdf",new CDFParser());
        parsers.put("csv", CSVParserFlattener.getInstance());
    }

    public void initialize() {
    }

    public void close() {
    }

    @Override
    public Event intercept(Event event) {
        Map<String, String> headers = event.getHeaders();
        // If recordId is missing, every triple starts with the text null.
        String record_id = headers.get("recordId");
        String recordFormat = headers.get("recordSchema");
        // Hashtable rejects null keys, so a missing recordSchema header throws
        // NullPointerException. An unregistered schema gives an empty array.
        FlattenerParser parser = parsers.get(recordFormat);
        ArrayList<Map.Entry<String, String>> result = null;
        if (parser == null)
            result = new ArrayList<Map.Entry<String, String>>();
        else
            result = parser.parse(event.getBody());

        JsonArray jas = new JsonArray();
        for (Map.Entry<String, String> entry : result) {
            // For example, id r1, key 245_a and value Title give r1--245_a--Title. Nothing is
            // escaped, so a -- inside a key or value is kept as it is.
            jas.add(new JsonPrimitive(new StringBuffer().append(record_id).append("--").append(entry.getKey()).append("--").append(entry.getValue()).toString()));
        }

        headers.put("json.triples", jas.toString());

        event.setHeaders(headers);
        return event;
    }

    /**
     * Calls {@link #intercept(org.apache.flume.Event)} incrementally to each event
     */
    public List<Event> intercept(List<Event> events) {
        // intercept(Event) never returns null, so all events stay in the list in their original
        // order.
        Iterator<Event> iterator = events.iterator();
        while (iterator.hasNext()) {
            Event next = intercept(iterator.next());
            if (next == null) {
                iterator.remove();
            }
        }
        return events;
    }

    public static class Builder implements Interceptor.Builder {
        public void configure(Context context) { // no-op
        }

        public Interceptor build() {
            return new TripleBuilderInterceptor();
        }
    }
}
