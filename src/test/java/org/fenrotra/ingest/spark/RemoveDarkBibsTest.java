/*
 * Seeds feedback rows for three records of one institution through BibInput.putFeedbackRows: a
 * dark record two hours old, a light record two hours old, and a dark record stored now. It then
 * runs RemoveDarkBibs with the argument 1. Only the old dark record may become a delete request.
 * That record gets a removedarkbibfeedback row, and the row stops a second run from requesting it
 * again.
 */
package org.fenrotra.ingest.spark;

import static org.fenrotra.ingest.BibInput.activity;
import static org.fenrotra.ingest.BibInput.message;
import static org.fenrotra.ingest.BibInput.putFeedbackRows;
import static org.fenrotra.ingest.BibInput.stats;
import static org.fenrotra.ingest.Services.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;
import org.fenrotra.ingest.Services;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoveDarkBibsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void oldDarkRecordsBecomeDeleteRequestsOnce() throws Exception {
		long now = System.currentTimeMillis(), twoHoursAgo = now - 2 * 3600 * 1000;
		String inst = "HBR" + now, file = "hbr" + now + "-" + inst + ".p1.f2.f3.f4.f5.f6";
		// The row keys follow the form inst_n::bib::0. Each OCN is made unique by appending a
		// digit to the current time.
		String dark = inst + "_1::bib::0", light = inst + "_2::bib::0", recent = inst + "_3::bib::0", ocn = now + "1";
		putFeedbackRows(message(dark, file, "SUCCESS", "dark", ocn, null), activity(stats(inst, 0, ocn, "", "lsn1", 0, null), null, false), twoHoursAgo);
		putFeedbackRows(message(light, file, "SUCCESS", "light", now + "2", null), activity(stats(inst, 1, now + "2", "", "lsn2", 0, null), null, false), twoHoursAgo);
		putFeedbackRows(message(recent, file, "SUCCESS", "dark", now + "3", null), activity(stats(inst, 0, now + "3", "", "lsn3", 0, null), null, false), now);

		RemoveDarkBibs.main(new String[] { inst, "1", tmp.getRoot() + "/first" });

		List<String> requests = Services.partLines(new File(tmp.getRoot(), "first"));
		assertEquals(1, requests.size());
		// Each output line is the record id, a tab, and the delete request XML.
		String[] request = requests.get(0).split("\t");
		assertEquals(dark, request[0]);
		assertTrue(request[1], request[1].contains("<ns2:operation>info:srw/operation/1/delete</ns2:operation>"));
		assertTrue(request[1], request[1].contains("<ns2:recordIdentifier>" + ocn + "</ns2:recordIdentifier>"));
		assertTrue(request[1], request[1].contains("<srw:recordData><CDFRec><c001>" + ocn + "</c001>"));
		List<Result> rows = Services.rows("Activities", dark);
		// The original row plus the new feedback row, which sorts second.
		assertEquals(2, rows.size());
		assertEquals("removedarkbibfeedback", value(rows.get(1), ActivitiesColumns.SOURCE));
		assertEquals(file, value(rows.get(1), ActivitiesColumns.FILENAME));
		// The light record gets no feedback row.
		assertEquals(1, Services.rows("Activities", light).size());

		// the feedback row keeps the record out of the next run
		RemoveDarkBibs.main(new String[] { inst, "1", tmp.getRoot() + "/second" });
		assertTrue(Services.partLines(new File(tmp.getRoot(), "second")).isEmpty());

		// Without an output path argument the job exits with a non-zero status.
		assertNotEquals(0, Services.runJob("RemoveDarkBibs", inst, "1"));
	}
}
