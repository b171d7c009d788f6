package org.fenrotra.ingest.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.fenrotra.ingest.Services;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;

public class ESJsonProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String lines(String... lines) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	@Test
	public void linesAreUpsertedByRecordId() throws Exception {
		String id = "es-" + System.currentTimeMillis();
		ESJsonProcessor.main(new String[] { lines("{\"record_id\":\"" + id + "-1\",\"title\":\"First\"}",
				"{\"record_id\":\"" + id + "-2\",\"title\":\"Second\"}"), Services.ES_NODES });
		ESJsonProcessor.main(new String[] { lines("{\"record_id\":\"" + id + "-1\",\"feedback\":{\"valid\":1}}"),
				Services.ES_NODES });
		ESJsonProcessor.main(new String[] { lines("{\"record_id\":\"" + id + "-3\"}"), "SKIP" });

		JsonObject first = Services.esDocument(id + "-1");
		assertEquals("First", first.get("title").getAsString());
		assertEquals(1, first.getAsJsonObject("feedback").get("valid").getAsInt());
		assertEquals("Second", Services.esDocument(id + "-2").get("title").getAsString());
		assertNull(Services.esDocument(id + "-3"));
	}
}
