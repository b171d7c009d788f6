/*
 * Runs the whole streaming path end to end. It starts the bin/flume-agent process, then runs
 * RecordStreamProcessor on a background thread with localhost and port 41415. It sends a MARC
 * event and a MARCXML event to the agent on port 41414 over Flume RPC. It then polls until the
 * search documents, the Records row and the RecordBytes row appear. The checks depend on the order
 * of startup: the agent and stream must be running before events are sent, and await absorbs the
 * time they take. The finally block stops the active StreamingContext before joining the thread,
 * and destroys the agent last.
 */
package org.fenrotra.ingest.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flume.Event;
import org.apache.flume.api.RpcClient;
import org.apache.flume.api.RpcClientFactory;
import org.apache.flume.event.EventBuilder;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.streaming.StreamingContext;
import org.fenrotra.ingest.Services;
import org.fenrotra.ingest.flume.interceptor.InterceptorsTest;
import org.fenrotra.ingest.util.ActivitiesValues;
import org.fenrotra.ingest.util.IngestKeyBuilder;
import org.fenrotra.ingest.util.ResultUtils;
import org.junit.Test;

import com.google.gson.JsonObject;

public class RecordStreamProcessorTest {

	/**
	 * byteOffset and sequence both carry the offset. The record id checked later joins the
	 * institution symbol, collection id, timestamp, collection type and sequence: offset 1 at time
	 * now gives RSP_1234_<now>::bib::1. internalFileName and the offset also form the RecordBytes
	 * key.
	 */
	static Event event(String schema, byte[] body, long timestamp, int offset) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("recordSchema", schema);
		headers.put("timestamp", Long.toString(timestamp));
		headers.put("institutionSymbol", "RSP");
		headers.put("collectionId", "1234");
		headers.put("collectionType", "bib");
		headers.put("byteOffset", Integer.toString(offset));
		headers.put("fileName", "books-" + timestamp);
		headers.put("internalFileName", "books-" + timestamp + ".0001");
		headers.put("sequence", Integer.toString(offset));
		return EventBuilder.withBody(body, headers);
	}

	/** Retries for up to two minutes, a second apart, until the check gives a value. */
	static <T> T await(java.util.concurrent.Callable<T> check) throws Exception {
		for (int second = 0; second < 120; second++) {
			try {
				// Any exception thrown by the check counts as "not ready yet" and is swallowed
				// until the time is up.
				T value = check.call();
				if (value != null)
					return value;
			} catch (Exception notYet) {
			}
			Thread.sleep(1000);
		}
		// After the 120th sleep the check runs once more, outside the try. A null result or an
		// exception now reaches the caller.
		return check.call();
	}

	@Test
	public void agentEventsBecomeRowsAndDocuments() throws Exception {
		// The agent's output goes to target/flume-agent.log, so a failed run can be diagnosed from
		// it.
		Process agent = new ProcessBuilder("bin/flume-agent").redirectErrorStream(true)
				.redirectOutput(new File("target/flume-agent.log")).start();
		// main blocks for as long as streaming runs, so it runs on its own thread. Its checked
		// exceptions are wrapped because a Runnable cannot throw them.
		Thread stream = new Thread(() -> {
			try {
				RecordStreamProcessor.main(new String[] { "Records", "localhost", "41415", Services.ES_NODES });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		stream.start();
		try {
			long now = System.currentTimeMillis();
			List<Event> events = Arrays.asList(event("marc", InterceptorsTest.marc(), now, 1),
					event("marcxml", InterceptorsTest.MARCXML.getBytes(StandardCharsets.UTF_8), now, 2));
			// getDefaultInstance throws until the agent is listening, and await keeps retrying
			// until it connects.
			RpcClient client = await(() -> RpcClientFactory.getDefaultInstance("localhost", 41414));
			client.appendBatch(events);
			client.close();

			String marcId = "RSP_1234_" + now + "::bib::1";
			JsonObject marc = await(() -> Services.esDocument(marcId));
			assertNotNull(marc);
			assertEquals("marc", marc.getAsJsonObject("original").get("record_format").getAsString());
			assertEquals("1", marc.get("records").getAsString());
			assertEquals("ocm0001", marc.getAsJsonObject("tag").get("001").getAsString());
			assertEquals(5, marc.getAsJsonArray("tag_count_array").size());
			assertEquals(2, marc.getAsJsonObject("field_count").get("650").getAsInt());
			assertEquals(6, marc.getAsJsonArray("tag_array").size());
			// Triples are kept out of the search document but are stored in the Records row, as
			// the later check shows.
			assertFalse(marc.has("triples"));
			JsonObject marcxml = await(() -> Services.esDocument("RSP_1234_" + now + "::bib::2"));
			assertEquals("Birds", marcxml.getAsJsonObject("tag").getAsJsonObject("650").getAsJsonArray("650_a").get(0).getAsString());

			Result row = Services.rows("Records", marcId).get(0);
			assertEquals(marcId, ResultUtils.getStringOrNull(row, Bytes.toBytes("recordId")));
			assertTrue(ResultUtils.getStringOrNull(row, Bytes.toBytes("triples")).contains(marcId + "--001--ocm0001"));
			assertEquals("original", ResultUtils.getStringOrNull(row, Bytes.toBytes("source")));
			assertEquals("record", ResultUtils.getStringOrNull(row, Bytes.toBytes("dataType")));
			try (Table bytes = Services.table("RecordBytes")) {
				// The key is the internal file name plus byte offset 2, which selects the raw
				// bytes of the MARCXML event.
				byte[] key = new IngestKeyBuilder().buildIngestBytesTableKey(new String[] { "books-" + now + ".0001" }, 2);
				Result raw = await(() -> {
					Result result = bytes.get(new Get(key));
					return result.isEmpty() ? null : result;
				});
				assertEquals(InterceptorsTest.MARCXML, Bytes.toString(raw.getValue(ActivitiesValues.DATA_BYTES, Bytes.toBytes("bytes"))));
				assertNull(raw.getValue(ActivitiesValues.DATA_BYTES, Bytes.toBytes("json.triples")));
			}
		} finally {
			// stop(true, false) also stops the SparkContext and does not wait for queued batches.
			// This lets the thread's main call end before the join.
			if (StreamingContext.getActive().isDefined())
				StreamingContext.getActive().get().stop(true, false);
			stream.join();
			agent.destroy();
			agent.waitFor();
		}
	}
}
