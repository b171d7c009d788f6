package org.fenrotra.ingest;

import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads back what the jobs wrote to the servers bin/services starts.
 */
public final class Services {
	public static final String ES_NODES = "localhost:9300";

	private Services() {}

	/** The _source of diboard/metadata/id, or null when there is no such document. */
	public static JsonObject esDocument(String id) throws Exception {
		try (Reader in = new InputStreamReader(new URL("http://127.0.0.1:9200/diboard/metadata/" + id).openStream(),
				StandardCharsets.UTF_8)) {
			return new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("_source");
		} catch (FileNotFoundException notFound) {
			return null;
		}
	}
}
