/*
 * Integration test for the Spark job that repairs rows in the Records table. It writes five rows
 * that each lack something, runs the job on the table, then reads rows back by recordId. A row
 * missing source gets source, type, dataType and recordId filled in, and Base64 documents are
 * decoded back to MARCXML. Each run adds one dump file under /tmp/activities-corrections naming
 * the changed rows. Every id carries the current time, so runs against a shared table don't clash.
 */
package org.fenrotra.ingest.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.fenrotra.ingest.Services;
import org.fenrotra.ingest.flume.interceptor.InterceptorsTest;
import org.fenrotra.ingest.util.ActivitiesValues;
import org.fenrotra.ingest.util.IngestKeyBuilder;
import org.fenrotra.ingest.util.ResultUtils;
import org.junit.Test;

public class DatabaseCorrectionProcessorTest {

	/**
	 * Looks up rows by recordId and requires exactly one, so a leftover duplicate fails the test.
	 * It returns null when the column is absent.
	 */
	static String column(String recordId, String qualifier) throws Exception {
		List<Result> rows = Services.rows("Records", recordId);
		assertEquals(1, rows.size());
		return ResultUtils.getStringOrNull(rows.get(0), Bytes.toBytes(qualifier));
	}

	@Test
	public void rowsWithoutSourceAndBase64DocumentsAreCorrected() throws Exception {
		long now = System.currentTimeMillis();
		String noSource = "dc-nosource-" + now, encoded = "dc-base64-" + now;
		String noTriples = "dc-notriples-" + now, noDocument = "dc-nodocument-" + now, noId = "dc-noid-" + now;
		// the five triples TripleBuilderInterceptor makes of the MARCXML record
		String triples = "[\"1\",\"2\",\"3\",\"4\",\"5\"]";
		// The Base64 text of the same MARCXML is stored as the document, so the job has to decode
		// it.
		byte[] encodedMarcxml = Base64.getEncoder().encode(InterceptorsTest.MARCXML.getBytes(StandardCharsets.UTF_8));
		// This is the only row not wrapped by RecordProcessorTest.original, and the one expected
		// to gain source, type, dataType and recordId.
		Put withoutSource = RecordProcessorTest.row(noSource, now, "marcxml", Bytes.toBytes(InterceptorsTest.MARCXML))
				.addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("triples"), Bytes.toBytes(triples));
		Put base64 = RecordProcessorTest.original(RecordProcessorTest.row(encoded, now, "marcxml", encodedMarcxml))
				.addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("triples"), Bytes.toBytes(triples));
		// rows that lack a column the corrections read: triples, document, recordId
		Put base64WithoutTriples = RecordProcessorTest.original(RecordProcessorTest.row(noTriples, now, "marcxml", encodedMarcxml));
		Put withoutDocument = RecordProcessorTest.original(RecordProcessorTest.row(noDocument, now, "marcxml", null))
				.addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("triples"), Bytes.toBytes(triples));
		// Built by hand from the row key, with no recordId column, so the run must get through a
		// row it cannot name by id.
		Put withoutId = new Put(new IngestKeyBuilder().buildIngestTableKey(noId, new Date(now)))
				.addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("document"), Bytes.toBytes(InterceptorsTest.MARCXML))
				.addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("triples"), Bytes.toBytes(triples));
		try (Table records = Services.table("Records")) {
			records.put(Arrays.asList(withoutSource, base64, base64WithoutTriples, withoutDocument, withoutId));
			File dump = new File("/tmp/activities-corrections");
			// Removing earlier dumps makes the file counts below exact.
			FileUtils.deleteDirectory(dump);
			try {
				DatabaseCorrectionProcessor.main(new String[] { "Records" });

				assertEquals("original", column(noSource, "source"));
				assertEquals("ingest", column(noSource, "type"));
				assertEquals("record", column(noSource, "dataType"));
				assertEquals(noSource, column(noSource, "recordId"));
				assertEquals(InterceptorsTest.MARCXML, column(encoded, "document"));
				// Decoding still happens when the triples column is missing.
				assertEquals(InterceptorsTest.MARCXML, column(noTriples, "document"));
				assertEquals("original", column(noId, "source"));
				// The job sets source on this row but writes no recordId for it.
				assertNull(column(noId, "recordId"));
				File[] dumps = dump.listFiles();
				// One run writes exactly one dump file, and it lists both the no-source row and
				// the Base64 row by recordId.
				assertEquals(1, dumps.length);
				String dumped = Services.partLines(dumps[0]).toString();
				assertTrue(dumped, dumped.contains("recordId=" + noSource) && dumped.contains("recordId=" + encoded));

				// a second run dumps beside the first one
				DatabaseCorrectionProcessor.main(new String[] { "Records" });
				assertEquals(2, dump.listFiles().length);
			} finally {
				// the record jobs index rows by their recordId
				records.delete(new Delete(withoutId.getRow()));
			}
		}
	}
}
