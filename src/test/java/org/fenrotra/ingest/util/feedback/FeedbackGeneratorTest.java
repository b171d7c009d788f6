package org.fenrotra.ingest.util.feedback;

import static org.fenrotra.ingest.BibInput.activity;
import static org.fenrotra.ingest.BibInput.message;
import static org.fenrotra.ingest.BibInput.stats;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.fenrotra.ingest.elasticsearch.adapters.IngestMessageAdapter;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.fenrotra.ingest.util.ActivitiesValues;
import org.fenrotra.ingest.util.IngestActivity;
import org.junit.Test;

import scala.Tuple2;

public class FeedbackGeneratorTest {

	/** The record status of each row built, in order, e.g. [dark, dark] for an ingest row and its OCN row. */
	private static List<String> statuses(String jobStatus, IngestActivity activity) {
		IngestMessageAdapter ima = new IngestMessageAdapter(message("K_1::bib::0", "f", jobStatus, null, null, null), IngestMessageAdapter.RecordType.BIB);
		List<String> statuses = new ArrayList<String>();
		for (Tuple2<ImmutableBytesWritable, Put> put : FeedbackGenerator.getIngestFeedbackPutList(ima, activity, "1000")) {
			statuses.add(Bytes.toString(CellUtil.cloneValue(
					put._2.get(ActivitiesValues.DATA_BYTES, ActivitiesColumns.RECORD_STATUS.getColumnBytes()).get(0))));
		}
		return statuses;
	}

	private static IngestActivity withStats(int indexed) {
		return new IngestActivity(activity(stats("ABC", indexed, "555", "", "lsn", 0, null), null, false));
	}

	@Test
	public void recordStatusComesFromTheJobAndTheLoadFlags() {
		// only SUCCESS, DARK and LIGHT records get an OCN row
		assertEquals(Arrays.asList("success", "success"), statuses("SUCCESS", withStats(-1)));
		assertEquals(Arrays.asList("waiting"), statuses("WAITING_FOR_PROFILE", withStats(-1)));
		assertEquals(Arrays.asList("error"), statuses("DATA_ERROR", withStats(-1)));
		// the load flags win over the job status
		assertEquals(Arrays.asList("dark", "dark"), statuses("PROCESS_ERROR", withStats(0)));
		assertEquals(Arrays.asList("light", "light"), statuses("SUCCESS", withStats(1)));
		assertEquals(Arrays.asList("dark", "dark"), statuses("SUCCESS", new IngestActivity(activity(stats("ABC", 1, "555", "", "lsn", 0, null)
				.replace("NotIndexed>0<", "NotIndexed>1<"), null, false))));
		// no batch stats: no OCN, so no OCN row
		assertEquals(Arrays.asList("success"), statuses("SUCCESS", new IngestActivity()));
	}
}
