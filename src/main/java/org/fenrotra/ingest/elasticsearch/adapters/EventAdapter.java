/*
 * Converts a record's header map into the field map of an index document, renaming each header to
 * its index field name. The record id fills both record_id and url. The epoch-millisecond
 * timestamp becomes an ISO-8601 string with offset. The collection and agent fields are added only
 * when their header is present; the others are put even when null.
 */
package org.fenrotra.ingest.elasticsearch.adapters;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;

public class EventAdapter {

	private static final String RECORD_ID = "record_id";
	private static final String RECORD_TIMESTAMP = "record_timestamp";
	private static final String TIMESTAMP = "timestamp";
	
	/**
	 * DF is shared by all instances; FastDateFormat is thread-safe, so the executor threads of a
	 * Spark job can run asMap at once.
	 */
	private static final FastDateFormat DF = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	
	private Map<String,String> headers;
	
	public EventAdapter(Map<String,String> headersArg){
		this.headers = headersArg;
	}
	
	public Map<String,Object> asMap() {
		String recordId = headers.get("recordId");
		String recordTimestamp = headers.get(TIMESTAMP);
		Map<String,Object> original = new HashMap<String,Object>();	
		original.put(RECORD_ID, recordId);
		original.put("url", recordId);
		// Long.parseLong throws NumberFormatException when the timestamp header is missing or not
		// numeric, so asMap needs it set; "1000" becomes one second past the epoch in the default
		// time zone.
		original.put(RECORD_TIMESTAMP, DF.format(Long.parseLong(recordTimestamp)));
        original.put("institution_symbol", headers.get("institutionSymbol"));
        if (headers.get("collectionId")!=null)
        	original.put("collection_id", headers.get("collectionId"));
        if (headers.get("collectionType")!=null)
        	original.put("collection_type", headers.get("collectionType"));
        if (headers.get("agentSymbol")!=null)
        	original.put("agent_symbol", headers.get("agentSymbol"));
        original.put("record_format", headers.get("recordSchema"));
        original.put("file", headers.get("fileName"));
        original.put("file_name", headers.get("internalFileName"));
		return original;
	}
}
