/*
 * Integration test for the Spark job that reads LHR ingest-message lines from an LHR_<seconds>-1
 * input directory. It writes Activities rows, JSON feedback lines under ingestMessageES, and
 * Elasticsearch documents. Each message gives an ingest row keyed by its ingest key, and a
 * LOAD_TO_WORLDCAT step adds a worldcat row keyed "LHR::" plus the loaded record's c001. The last
 * argument is the Elasticsearch node list, or SKIP to keep the rows and JSON lines but send
 * nothing to Elasticsearch.
 */
package org.fenrotra.ingest.spark;

import static org.fenrotra.ingest.Services.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;
import org.fenrotra.ingest.Services;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FeedbackLHRProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A key<TAB>LHR ingest message line for key id-kN, from file id.mrc; loaded is the LOAD_TO_WORLDCAT
	 * record or null.
	 */
	static String message(String key, String loaded, String status, String error) {
		// The file name drops the last three characters of the key, so "x-k1" becomes x.mrc, which
		// means keys need a three-character suffix. Diagnostics are added only when error is
		// non-null, and the LOAD_TO_WORLDCAT step only when loaded is non-null.
		return key + "\t<ingestMessage><ingestRecord><ingestKey>" + key + "</ingestKey>"
				+ "<currentRecord><![CDATA[<CDFRec><c001>cur-" + key + "</c001></CDFRec>]]></currentRecord></ingestRecord>"
				+ "<metaData><fileName>" + key.substring(0, key.length() - 3) + ".mrc</fileName><projectId>77</projectId>"
				+ "<extraData><projectType>lhr</projectType></extraData></metaData>"
				+ "<processingInfo><jobStatus>" + status + "</jobStatus>"
				+ (error == null ? "" : "<diagnostics><error><errorStepName>VALIDATE</errorStepName><errorLevel>ERROR</errorLevel>"
						+ "<errorItem><errorMessage>" + error + "</errorMessage></errorItem></error></diagnostics>")
				+ (loaded == null ? "" : "<jobSteps><jobStep><stepName>LOAD_TO_WORLDCAT</stepName><stepRecord><![CDATA["
						+ loaded + "]]></stepRecord></jobStep></jobSteps>")
				+ "</processingInfo></ingestMessage>";
	}

	static String loaded(String id, String indexing) {
		// The assertions below read c001 as the LHR id, c004 as the OCN and ingestIndexing as the
		// record status.
		return "<CDFRec><c001>" + id + "</c001><c004>ocm1</c004><Admin><ingestIndexing>" + indexing + "</ingestIndexing></Admin></CDFRec>";
	}

	private File input(long secs, String... lines) throws Exception {
		// The seconds in the directory name are the base of the row timestamps asserted below.
		File dir = new File(tmp.getRoot(), "lhr/input/LHR_" + secs + "-1");
		dir.mkdirs();
		Files.write(new File(dir, "part-00000").toPath(), Arrays.asList(lines));
		return dir;
	}

	@Test
	public void ingestMessagesBecomeFeedbackRowsAndErrorDocuments() throws Exception {
		long secs = System.currentTimeMillis() / 1000;
		// The millisecond suffix keeps row keys and documents apart from earlier runs against the
		// same stores.
		String id = "lhrw" + System.currentTimeMillis();
		File out = new File(tmp.getRoot(), "out");
		// Four lines go in: k1 twice with different errors, k2 loaded as gray with no error, and
		// k3 as a DATA_ERROR with no load step.
		FeedbackLHRProcessor.main(new String[] { input(secs,
				message(id + "-k1", loaded(id + "-w1", "light"), "SUCCESS", "bad 852"),
				message(id + "-k1", loaded(id + "-w1", "light"), "SUCCESS", "bad 853"),
				message(id + "-k2", loaded(id + "-w2", "gray"), "SUCCESS", null),
				message(id + "-k3", null, "DATA_ERROR", "no 004")).getPath(), out.getPath(), Services.ES_NODES });

		// the repeated key gets unique times: the directory's time plus 3, then 4
		List<Result> k1 = Services.rows("Activities", id + "-k1");
		assertEquals(2, k1.size());
		assertEquals(secs + "003", value(k1.get(0), ActivitiesColumns.TIMESTAMP));
		assertEquals(secs + "004", value(k1.get(1), ActivitiesColumns.TIMESTAMP));
		assertEquals("lhrfeedback", value(k1.get(0), ActivitiesColumns.SOURCE));
		assertEquals("ingest", value(k1.get(0), ActivitiesColumns.TYPE));
		// The status comes from the loaded record's ingestIndexing.
		assertEquals("light", value(k1.get(0), ActivitiesColumns.RECORD_STATUS));
		assertEquals(id + ".mrc", value(k1.get(0), ActivitiesColumns.FILENAME));
		assertEquals(id + "-w1", value(k1.get(0), ActivitiesColumns.LHR_ID));
		List<Result> w1 = Services.rows("Activities", "LHR::" + id + "-w1");
		// Each k1 message adds its own worldcat row, so w1 has two LHR rows, both pointing back at
		// k1.
		assertEquals(2, w1.size());
		assertEquals("worldcat", value(w1.get(0), ActivitiesColumns.TYPE));
		assertEquals(id + "-k1", value(w1.get(0), ActivitiesColumns.INGEST_KEY));
		assertEquals("gray", value(Services.rows("Activities", id + "-k2").get(0), ActivitiesColumns.RECORD_STATUS));
		assertEquals(1, Services.rows("Activities", "LHR::" + id + "-w2").size());
		// Without a load step the status is notLoaded.
		assertEquals("notLoaded", value(Services.rows("Activities", id + "-k3").get(0), ActivitiesColumns.RECORD_STATUS));

		Map<String, JsonObject> lines = new HashMap<String, JsonObject>();
		for (String line : Services.partLines(new File(out, "ingestMessageES"))) {
			JsonObject json = new JsonParser().parse(line).getAsJsonObject();
			// Lines are keyed by record_id, so a later line for the same key replaces an earlier
			// one in this map. The entry kept for k1 must still hold both messages' errors.
			lines.put(json.get("record_id").getAsString(), json.getAsJsonObject("lhr_feedback"));
		}
		JsonObject feedback = lines.get(id + "-k1");
		assertEquals(2, feedback.getAsJsonArray("errors").size());
		// k1 counts light once, although both of its messages were loaded as light.
		assertEquals(1, feedback.get("light").getAsInt());
		assertEquals("ocm1", feedback.get("ocn").getAsString());
		assertEquals(0, feedback.get("skipped").getAsInt());
		// A DATA_ERROR counts as skipped, and error_details joins the step name, level and message
		// with colons.
		assertEquals(1, lines.get(id + "-k3").get("skipped").getAsInt());
		assertEquals("VALIDATE:ERROR:no 004", lines.get(id + "-k3").getAsJsonArray("errors").get(0).getAsJsonObject()
				.get("error_details").getAsString());
		// The Elasticsearch document's lhr_feedback must equal the JSON line exactly.
		assertEquals(lines.get(id + "-k1"), Services.esDocument(id + "-k1").getAsJsonObject("lhr_feedback"));
		assertEquals(lines.get(id + "-k3"), Services.esDocument(id + "-k3").getAsJsonObject("lhr_feedback"));

		// SKIP: rows and JSON lines, but no Elasticsearch document
		File skipOut = new File(tmp.getRoot(), "skip");
		// A directory one second later gives these rows their own time base.
		FeedbackLHRProcessor.main(new String[] { input(secs + 1, message(id + "-k4", null, "DATA_ERROR", "no 004")).getPath(),
				skipOut.getPath(), "SKIP" });
		assertEquals(1, Services.rows("Activities", id + "-k4").size());
		assertTrue(Services.partLines(new File(skipOut, "ingestMessageES")).get(0).contains(id + "-k4"));
		assertNull(Services.esDocument(id + "-k4"));
	}
}
