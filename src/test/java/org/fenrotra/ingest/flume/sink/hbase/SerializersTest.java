/*
 * Checks the two HBase event serializers, which turn one MARCXML event into a single Put in the
 * data column family. The record serializer keys the row by recordId and timestamp and writes
 * document, recordId, triples, tag and fixed type columns. The bytes serializer keys the row by
 * internal file name and sequence and stores the raw body.
 */
package org.fenrotra.ingest.flume.sink.hbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flume.event.EventBuilder;
import org.apache.flume.sink.hbase.HbaseEventSerializer;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.util.Bytes;
import org.fenrotra.ingest.flume.interceptor.InterceptorsTest;
import org.fenrotra.ingest.util.ActivitiesValues;
import org.fenrotra.ingest.util.IngestKeyBuilder;
import org.junit.Test;

public class SerializersTest {
	/**
	 * Initializes the serializer with the event and the column family, then requires exactly one
	 * action and casts it to Put, so any second action fails the size check.
	 */
	static Put put(HbaseEventSerializer serializer, Map<String, String> headers) {
		serializer.initialize(EventBuilder.withBody(InterceptorsTest.MARCXML, StandardCharsets.UTF_8, headers), ActivitiesValues.DATA_BYTES);
		List<Row> actions = serializer.getActions();
		assertEquals(1, actions.size());
		return (Put) actions.get(0);
	}

	/**
	 * Reads the first cell of the qualifier in the data family as a UTF-8 string. A missing column
	 * throws, because get(0) then runs on an empty list.
	 */
	static String column(Put put, String qualifier) {
		return Bytes.toString(put.get(ActivitiesValues.DATA_BYTES, Bytes.toBytes(qualifier)).get(0).getValue());
	}

	/**
	 * json.tag is set but json.triples is not, so the triples column checked below must come from
	 * the document.
	 */
	static Map<String, String> headers() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("recordId", "ABC_7_1000::marcxml::0");
		headers.put("timestamp", "1000");
		headers.put("recordSchema", "marcxml");
		headers.put("internalFileName", "books.xml.0001");
		headers.put("sequence", "3");
		headers.put("json.tag", "{}");
		return headers;
	}

	@Test
	public void recordPutHoldsDocumentTriplesAndHeaders() {
		Put put = put(new Ingestv2RecordHbaseEventSerializer(), headers());
		assertArrayEquals(new IngestKeyBuilder().buildIngestTableKey("ABC_7_1000::marcxml::0", new Date(1000)), put.getRow());
		assertEquals(InterceptorsTest.MARCXML, column(put, "document"));
		assertEquals("ABC_7_1000::marcxml::0", column(put, "recordId"));
		// Only the start of the triples is checked: the recordId prefix and the MARCXML leader
		// path.
		assertTrue(column(put, "triples").startsWith("[\"ABC_7_1000::marcxml::0--/record/leader/text()--"));
		assertEquals("{}", column(put, "tag"));
		assertEquals("ingest", column(put, "type"));
		assertEquals("record", column(put, "dataType"));
		assertEquals("original", column(put, "source"));
		// The record serializer stores the json.tag header under "tag" only, never under the
		// header's own name.
		assertTrue(put.get(ActivitiesValues.DATA_BYTES, Bytes.toBytes("json.tag")).isEmpty());
	}

	@Test
	public void bytesPutIsKeyedByFileAndSequence() {
		Put put = put(new Ingestv2BytesHbaseEventSerializer(), headers());
		// The bytes row key comes from the internalFileName header and the sequence, not from
		// recordId.
		assertArrayEquals(new IngestKeyBuilder().buildIngestBytesTableKey(new String[] { "books.xml.0001" }, 3), put.getRow());
		assertEquals(InterceptorsTest.MARCXML, column(put, "bytes"));
		assertEquals("3", column(put, "sequence"));
		// Here json.tag keeps its header name as the qualifier, unlike in the record serializer.
		assertEquals("{}", column(put, "json.tag"));
	}

	@Test
	public void bytesKeyHoldsTheWholeSequence() {
		Map<String, String> headers = headers();
		headers.put("sequence", "1048577");
		byte[] row = put(new Ingestv2BytesHbaseEventSerializer(), headers).getRow();
		// 1048577 is 2^20 + 1, hex 00100001, which needs more than 16 bits. The four bytes at
		// offsets 32 to 35 of the key must hold it whole and big-endian.
		assertEquals("00100001", new IngestKeyBuilder().bytesToHex(Arrays.copyOfRange(row, 32, 36)));
	}
}
