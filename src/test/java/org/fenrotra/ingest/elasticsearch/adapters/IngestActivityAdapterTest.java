/*
 * Reads a batch-stats line whose record went in not indexed, with an empty matched number and no
 * exception.
 */
package org.fenrotra.ingest.elasticsearch.adapters;

import static org.fenrotra.ingest.BibInput.activity;
import static org.fenrotra.ingest.BibInput.stats;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.fenrotra.ingest.util.IngestActivity;
import org.junit.Test;

public class IngestActivityAdapterTest {

	@Test
	public void batchStatsWithoutAnActionGiveNone() {
		// indexed 0 writes addedToWorldcatNotIndexed 1, which the adapter reports as one dark
		// record, yet no action is derived.
		IngestActivityAdapter adapter = new IngestActivityAdapter(new IngestActivity(activity(stats("ABC", 0, "555", "", "lsn1", 0, null), null, false)));
		assertEquals(1, adapter.getDark());
		assertNull(adapter.getAction());
	}
}
