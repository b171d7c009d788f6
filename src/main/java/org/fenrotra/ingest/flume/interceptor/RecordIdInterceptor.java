/*
 * Sets a recordId header on each Flume event, built only from other headers of that event. For the
 * WCP product (any letter case) the id starts with the file name and the formatted timestamp. For
 * every other product it starts with institution, collection and the raw timestamp. Both forms
 * then get the collection type and byte offset appended, and the same event is returned.
 */
package org.fenrotra.ingest.flume.interceptor;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.interceptor.Interceptor;

/**
 * Builds the Id of the records
 * @see Interceptor
 */

public class RecordIdInterceptor implements Interceptor {

    //wcp date format; FastDateFormat is thread-safe, so sources on several threads can share it
    private static final FastDateFormat WCP_DF = FastDateFormat.getInstance("yyyy.MM.dd.HH.mm.ss");

    private RecordIdInterceptor() {
        // no-op
    }

    public void initialize() {
    }

    public void close() {
    }

    @Override
    public Event intercept(Event event) {
        String recordId = null;
        Map<String, String> headers = event.getHeaders();
        String product = headers.get("product");
        if (product != null && product.equalsIgnoreCase("WCP")) {
            // The timestamp header is read as epoch milliseconds, so a missing or non-numeric
            // value makes Long.parseLong throw NumberFormatException and the event is not stamped.
            recordId = new StringBuffer().append(headers.get("fileName")).append("_").append(WCP_DF.format(new Date(Long.parseLong(headers.get("timestamp"))))).toString();
        } else{
            recordId = new StringBuffer().append(headers.get("institutionSymbol")).append("_").append(headers.get("collectionId")).append("_").append(headers.get("timestamp")).toString();
        }
        // StringBuffer appends a missing header as the text null. For example, collectionType bib
        // and byteOffset 42 add ::bib::42 to the id.
        recordId+=new StringBuffer().append("::").append(headers.get("collectionType")).append("::").append(headers.get("byteOffset")).toString();
        headers.put("recordId", recordId);
        event.setHeaders(headers);
        return event;
    }

    /**
     * Calls {@link #intercept(org.apache.flume.Event)} incrementally to each event
     */
    public List<Event> intercept(List<Event> events) {
        // intercept(Event) never returns null here, so no event is removed and the same list comes
        // back in its original order.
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
            return new RecordIdInterceptor();
        }
    }
}
