/*
 * Integration test for the bib feedback Spark job. Its arguments are, in order, ingest-message
 * lines, holding-response lines, batch-stats activity lines, an output directory, a start time in
 * seconds and the Elasticsearch node list. SKIP in place of a file or of the nodes turns that part
 * off. The job writes an Activities row per ingest key, OCN:: rows linking an OCLC number to the
 * keys that reached it, JSON feedback lines under ingestMessageES, and Elasticsearch documents.
 */
package org.fenrotra.ingest.spark;

import static org.fenrotra.ingest.BibInput.activity;
import static org.fenrotra.ingest.BibInput.message;
import static org.fenrotra.ingest.BibInput.stats;
import static org.fenrotra.ingest.Services.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;
import org.fenrotra.ingest.Services;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;

public class FeedbackProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesIngestOcnAndHoldingRowsJsonAndDocuments() throws Exception {
		long now = System.currentTimeMillis();
		// The institution symbol appears inside the file name and every ingest key, and the
		// current time keeps them unique between runs.
		String inst = "HBF" + now, file = "hbf" + now + "-" + inst + ".p1.f2.f3.f4.f5.f6";
		String light = inst + "_1::bib::0", dark = inst + "_2::bib::0", noStats = inst + "_3::bib::0";
		String hold = inst + "_4::hold::0", badHold = inst + "_5::hold::0", ocn = now + "1", darkOcn = now + "2";
		String out = tmp.getRoot() + "/out";
		// Start is one minute before now, in seconds. Rows and documents are stamped start * 1000,
		// which the assertions write as start + "000".
		long start = now / 1000 - 60;

		FeedbackProcessor.main(new String[] {
				Services.lines(tmp, light + "\t" + message(light, file, "SUCCESS", "light", ocn, null),
						dark + "\t" + message(dark, file, "SUCCESS", "dark", darkOcn, "lbd" + now),
						noStats + "\t" + message(noStats, file, "SUCCESS", "light", now + "3", null)),
				Services.lines(tmp, hold + "\t<holdingResponse><oclcNumber>" + ocn + "</oclcNumber><status>0</status></holdingResponse>",
						badHold + "\t<holdingResponse><oclcNumber>" + now + "9</oclcNumber><status>1</status></holdingResponse>"),
				Services.lines(tmp, light + "\t" + activity(stats(inst, 1, ocn, "", "lsn1", 1, null), "AAAA", false),
						dark + "\t" + activity(stats(inst, 0, "", darkOcn, "lsn2", 0, "bad 245"), null, false)),
				out, Long.toString(start), Services.ES_NODES });

		Result lightRow = Services.rows("Activities", light).get(0);
		assertEquals("light", value(lightRow, ActivitiesColumns.RECORD_STATUS));
		assertEquals("lsn1", value(lightRow, ActivitiesColumns.LOCAL_SYSTEM_ID));
		assertEquals("true", value(lightRow, ActivitiesColumns.OWN_RECORD_RETURN));
		assertEquals(file, value(lightRow, ActivitiesColumns.FILENAME));
		assertEquals(start + "000", value(lightRow, ActivitiesColumns.TIMESTAMP));
		assertEquals("dark", value(Services.rows("Activities", dark).get(0), ActivitiesColumns.RECORD_STATUS));
		// the message with no batch-stats line is kept, with empty stats
		Result noStatsRow = Services.rows("Activities", noStats).get(0);
		// With no stats line the status is success, not the light given in the message.
		assertEquals("success", value(noStatsRow, ActivitiesColumns.RECORD_STATUS));
		assertEquals("", value(noStatsRow, ActivitiesColumns.BATCH_STATS));

		// OCN rows: the light record's, then its holding one stamped a millisecond later
		List<Result> ocnRows = Services.rows("Activities", "OCN::" + ocn);
		assertEquals(2, ocnRows.size());
		assertEquals(light, value(ocnRows.get(0), ActivitiesColumns.INGEST_KEY));
		assertEquals(hold, value(ocnRows.get(1), ActivitiesColumns.INGEST_KEY));
		assertEquals(dark, value(Services.rows("Activities", "OCN::" + darkOcn).get(0), ActivitiesColumns.INGEST_KEY));
		assertEquals(ocn, value(Services.rows("Activities", hold).get(0), ActivitiesColumns.OCLC_NUMBER));
		assertEquals(1, Services.rows("Activities", badHold).size());
		// The status 1 response leaves no OCN row for its number.
		assertTrue(Services.rows("Activities", "OCN::" + now + "9").isEmpty());

		// One JSON line per ingest message; holding responses add none.
		assertEquals(3, Services.partLines(new File(out, "ingestMessageES")).size());
		JsonObject document = Services.esDocument(dark).getAsJsonObject("feedback");
		assertEquals(1, document.get("dark").getAsInt());
		assertEquals(darkOcn, document.get("ocn").getAsString());
		assertEquals(start + "000", document.get("timestamp").getAsString());
		assertEquals(1, Services.esDocument(noStats).getAsJsonObject("feedback").get("valid").getAsInt());

		// SKIP turns off the ingest messages and the JSON; holding responses still load
		String skipHold = inst + "_6::hold::0";
		// This holding line has no holdingResponse wrapper, yet the bare oclcNumber element is
		// enough for the row to load.
		FeedbackProcessor.main(new String[] { "SKIP", Services.lines(tmp, skipHold + "\t<oclcNumber>" + ocn + "</oclcNumber>"), "SKIP",
				out + "2", Long.toString(start), "SKIP" });
		assertEquals(1, Services.rows("Activities", skipHold).size());
		// With the messages skipped, no output directory is created at all.
		assertFalse(new File(out + "2").exists());
	}
}
