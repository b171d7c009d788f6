/*
 * Puts three rows into the Records table and runs RecordProcessor twice: once with an explicit
 * window in 2001 and once with no window arguments. It then checks which rows became search
 * documents through Services.esDocument. The first run must pick up only the old row. That row's
 * bytes are not a MARC record, so its document carries a parsing_error tag instead of fields. The
 * second run picks up the rows stored now, including one that has triples and no document.
 */
package org.fenrotra.ingest.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.fenrotra.ingest.Services;
import org.fenrotra.ingest.flume.interceptor.InterceptorsTest;
import org.fenrotra.ingest.util.ActivitiesValues;
import org.fenrotra.ingest.util.IngestKeyBuilder;
import org.junit.Test;

import com.google.gson.JsonObject;

public class RecordProcessorTest {
	/** A Records row as the Flume agent's serializer writes it, less its source column (and document when null). */
	static Put row(String recordId, long timestamp, String schema, byte[] document) {
		// The row key comes from IngestKeyBuilder using the record id and time. The timestamp
		// column holds the same time as a decimal string. The fixed "ABC" symbol is what the test
		// later reads back as original.institution_symbol.
		Put put = new Put(new IngestKeyBuilder().buildIngestTableKey(recordId, new Date(timestamp)));
		if (document != null)
			put.addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("document"), document);
		put.addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("recordId"), Bytes.toBytes(recordId));
		put.addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("timestamp"), Bytes.toBytes(Long.toString(timestamp)));
		put.addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("recordSchema"), Bytes.toBytes(schema));
		put.addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("institutionSymbol"), Bytes.toBytes("ABC"));
		return put;
	}

	static Put original(Put row) {
		// addColumn returns the same Put, so this marks the given row in place and hands it back
		// for chaining.
		return row.addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("source"), Bytes.toBytes("original"));
	}

	@Test
	public void rowsInTheWindowBecomeDocuments() throws Exception {
		long now = System.currentTimeMillis();
		String recent = "rp-recent-" + now, old = "rp-old-" + now, noDocument = "rp-nodocument-" + now;
		// the old row's stored time is a minute of 2001 that no other row has
		long oldTime = new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse("20010101T000000").getTime() + now % 60000;
		try (Table records = Services.table("Records")) {
			records.put(original(row(recent, now, "marc", InterceptorsTest.marc())));
			records.put(original(row(old, oldTime, "marc", Bytes.toBytes("not a marc record"))));
			// This row gets neither a document nor the source column, only an empty triples list.
			records.put(row(noDocument, now, "marc", null).addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("triples"), Bytes.toBytes("[]")));
		}

		// The arguments are the table, the search nodes, and the window start and end in
		// yyyyMMdd'T'HHmmss form.
		RecordProcessor.main(new String[] { "Records", Services.ES_NODES, "20010101T000000", "20010101T000100" });
		// The recent row lies outside the 2001 window, so this run gives it no document.
		assertNull(Services.esDocument(recent));
		JsonObject unparsed = Services.esDocument(old);
		assertTrue(unparsed.get("timestamp").getAsString().startsWith("2001-01-01T00:00:"));
		assertTrue(unparsed.getAsJsonObject("tag").get("parsing_error").getAsString().contains("Exception"));
		assertTrue(unparsed.getAsJsonObject("tag_count_array").has("parsing_error"));

		RecordProcessor.main(new String[] { "Records", Services.ES_NODES });
		JsonObject doc = Services.esDocument(recent);
		assertEquals("1", doc.get("records").getAsString());
		assertEquals("marc", doc.getAsJsonObject("original").get("record_format").getAsString());
		assertEquals("ABC", doc.getAsJsonObject("original").get("institution_symbol").getAsString());
		// original.timestamp is the start of the default window, two hours back
		long since = Long.parseLong(doc.getAsJsonObject("original").get("timestamp").getAsString());
		// Allows ten minutes (600000 ms) of drift between the test's clock and the processor's
		// idea of the window start.
		assertTrue(Math.abs(now - 2 * 3600 * 1000L - since) < 600000);
		assertEquals("ocm0001", doc.getAsJsonObject("tag").get("001").getAsString());
		// Five distinct tags are expected for the MARC record from InterceptorsTest.marc.
		assertEquals(5, doc.getAsJsonArray("tag_count_array").size());
		// a row with triples and no document is in the window by its triples' time
		assertTrue(Services.esDocument(noDocument).getAsJsonObject("tag").has("parsing_error"));
	}
}
