package org.fenrotra.ingest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.fenrotra.ingest.util.IngestKeyBuilder;
import org.fenrotra.ingest.util.ResultUtils;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads back what the jobs wrote to the servers bin/services starts, and runs a job the way a
 * user does.
 */
public final class Services {
	public static final String ES_NODES = "localhost:9300";

	private static Connection connection;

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

	public static synchronized Table table(String name) throws IOException {
		if (connection == null) {
			connection = ConnectionFactory.createConnection(HBaseConfiguration.create());
		}
		return connection.getTable(TableName.valueOf(name));
	}

	/** A data-family column of an Activities row, or null. */
	public static String value(Result row, ActivitiesColumns column) {
		return ResultUtils.getStringOrNull(row, column.getColumnBytes());
	}

	/** The rows keyed by this record id (IngestKeyBuilder's hash plus a time), oldest first. */
	public static List<Result> rows(String table, String recordId) throws IOException {
		Map.Entry<byte[], byte[]> keys = new IngestKeyBuilder().buildIngestTableScanKeys(recordId);
		List<Result> rows = new ArrayList<Result>();
		try (Table t = table(table); ResultScanner scanner = t.getScanner(new Scan(keys.getKey(), keys.getValue()))) {
			for (Result row : scanner) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** Writes the lines to a new file of the folder and returns its path. */
	public static String lines(TemporaryFolder folder, String... lines) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	/** The lines of every part file Spark wrote under dir, in file order. */
	public static List<String> partLines(File dir) throws IOException {
		List<String> lines = new ArrayList<String>();
		File[] files = dir.listFiles((d, name) -> name.startsWith("part-"));
		Arrays.sort(files);
		for (File file : files) {
			lines.addAll(Files.readAllLines(file.toPath()));
		}
		return lines;
	}

	/** Runs the tasks on four threads at once and returns their results in order. */
	public static <T> List<T> onFourThreads(List<Callable<T>> tasks) throws Exception {
		ExecutorService threads = Executors.newFixedThreadPool(4);
		try {
			List<T> results = new ArrayList<T>();
			for (Future<T> result : threads.invokeAll(tasks)) {
				results.add(result.get());
			}
			return results;
		} finally {
			threads.shutdown();
		}
	}

	/**
	 * Runs bin/run-job with these arguments in its own JVM, as a user does, and returns its exit
	 * status; its output goes to this process's output.
	 */
	public static int runJob(String... jobAndArguments) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add("bin/run-job");
		command.addAll(Arrays.asList(jobAndArguments));
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}
}
