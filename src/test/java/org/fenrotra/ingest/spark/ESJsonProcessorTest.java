/*
 * Checks that the Elasticsearch loader upserts JSON lines by record_id. A later line for an
 * existing id merges its fields into the document, and SKIP in place of the node list writes
 * nothing. Ids carry the current time, so documents from earlier runs don't interfere.
 */
package org.fenrotra.ingest.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.fenrotra.ingest.Services;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;

public class ESJsonProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void linesAreUpsertedByRecordId() throws Exception {
		String id = "es-" + System.currentTimeMillis();
		ESJsonProcessor.main(new String[] { Services.lines(tmp, "{\"record_id\":\"" + id + "-1\",\"title\":\"First\"}",
				"{\"record_id\":\"" + id + "-2\",\"title\":\"Second\"}"), Services.ES_NODES });
		// This line sends only feedback, yet the title from the first run is expected to remain.
		ESJsonProcessor.main(new String[] { Services.lines(tmp, "{\"record_id\":\"" + id + "-1\",\"feedback\":{\"valid\":1}}"),
				Services.ES_NODES });
		ESJsonProcessor.main(new String[] { Services.lines(tmp, "{\"record_id\":\"" + id + "-3\"}"), "SKIP" });

		JsonObject first = Services.esDocument(id + "-1");
		assertEquals("First", first.get("title").getAsString());
		assertEquals(1, first.getAsJsonObject("feedback").get("valid").getAsInt());
		assertEquals("Second", Services.esDocument(id + "-2").get("title").getAsString());
		assertNull(Services.esDocument(id + "-3"));
	}
}
