/*
 * Loads LHR ingest messages into HBase and Elasticsearch. Each text line is tagged with its input
 * file path, parsed into an IngestMessageAdapter and keyed by record id plus the timestamp taken
 * from that path. The keyed RDD is cached and used twice: sorted into one partition to build HBase
 * Puts for the Activities table, and grouped by key to build one JSON feedback document per key.
 * The documents are saved as text and, unless the third argument is SKIP, upserted to
 * Elasticsearch. Arguments are the input directory, the output directory and the Elasticsearch
 * nodes or SKIP.
 */
package org.fenrotra.ingest.spark;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaNewHadoopRDD;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.fenrotra.ingest.elasticsearch.adapters.IngestMessageAdapter;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.fenrotra.ingest.util.feedback.LHRFeedbackGenerator;
import org.fenrotra.ingest.util.feedback.LHRFeedbackUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * Load Feedback LHRs - reads LHR ingest messages, populates the Activities
 * HBase table with LHR feedback and creates an Elastic Search json file
 */
public class FeedbackLHRProcessor {

	private static final Logger LOG = LoggerFactory.getLogger(FeedbackLHRProcessor.class);

	private static final String RECORD_ID = "record_id"; // hardcode ElasticSearch
															// mapping
	private static final String SKIP = "SKIP";
	
	/**
	 * Elasticsearch write settings: the document id comes from the record_id property of each JSON
	 * line, and upsert replaces an existing document with the same id.
	 */
	private static HashMap<String, String> ESPropertiesMap = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("es.mapping.id", RECORD_ID);
			put("es.resource", "diboard/metadata");
			put("es.write.operation", "upsert");
		}
	};

	public static void main(String[] args) throws Exception {

		// Expects at least three arguments; fewer throws ArrayIndexOutOfBoundsException before any
		// Spark work starts.
		String ingestMessageInputPath = args[0];
		String outputPath = args[1];
		String esNodesConf = args[2];
		String esJsonPath = outputPath + "/ingestMessageES/";

		Configuration ingestActivitiesConf = HBaseConfiguration.create();
		Job job = Job.getInstance(ingestActivitiesConf);
		job.setOutputFormatClass(TableOutputFormat.class); // write to HBase table
		job.getConfiguration().set(TableOutputFormat.OUTPUT_TABLE, "Activities");
		ingestActivitiesConf = job.getConfiguration();

		SparkConf sc = new SparkConf().setAppName("LoadLHRFeedback");
		// SKIP leaves es.nodes unset and also suppresses the Elasticsearch write at the end.
		if (!SKIP.equals(esNodesConf)){
			sc.set("es.nodes", esNodesConf);
		}
		
		SparkContext sparky = new SparkContext(sc);
		try (JavaSparkContext javaSparkContext = new JavaSparkContext(sparky)) {
			// Reads every file directly under the input directory; the LongWritable key is the
			// byte offset of the line and is dropped below.
			JavaPairRDD<LongWritable, Text> javaPairRDD = javaSparkContext.newAPIHadoopFile(
					ingestMessageInputPath + "/*", TextInputFormat.class, LongWritable.class, Text.class,
					new Configuration());

			// last seen key and its timestamp increment
			Map<String, Tuple2<String, Integer>> incrMap = new HashMap<String, Tuple2<String, Integer>>();

			// keep the input file name with each line
			JavaNewHadoopRDD<LongWritable, Text> hadoopRDD = (JavaNewHadoopRDD<LongWritable, Text>) javaPairRDD;
			// preserve partition metadata
			JavaRDD<Tuple2<String, Text>> namedLinesRDD = hadoopRDD
					.mapPartitionsWithInputSplit(
							new Function2<InputSplit, Iterator<Tuple2<LongWritable, Text>>, Iterator<Tuple2<String, Text>>>() {
								private static final long serialVersionUID = 1L;

								public Iterator<Tuple2<String, Text>> call(final InputSplit inputSplit,
										final Iterator<Tuple2<LongWritable, Text>> lines) throws Exception {
									// TextInputFormat produces FileSplits, so the cast holds and
									// yields the file path each line came from.
									FileSplit fileSplit = (FileSplit) inputSplit;
									final String fileName = fileSplit.getPath().toString();
									return new Iterator<Tuple2<String, Text>>() {
										public boolean hasNext() {
											return lines.hasNext();
										}

										public Tuple2<String, Text> next() {
											Tuple2<LongWritable, Text> entry = lines.next();
											return new Tuple2<String, Text>(fileName, entry._2());
										}

										// Removal is not supported and is silently ignored.
										public void remove() {
										}
									};
								}
							}, true);
			
			JavaPairRDD<String, IngestMessageAdapter> ingestMessageAdaptersRDD = namedLinesRDD
					.mapToPair(new PairFunction<Tuple2<String, Text>, String, IngestMessageAdapter>() {
						private static final long serialVersionUID = 1L;

						public Tuple2<String, IngestMessageAdapter> call(Tuple2<String, Text> tuple) throws Exception {
							Text ingestMessageText = tuple._2();
							// Text.find returns -1 when there is no tab, so pos becomes 0 and the
							// whole line is parsed; for "abc\t<rec>" find gives 3 and parsing
							// starts at byte 4.
							int pos = ingestMessageText.find("\t") + 1;
							ByteArrayInputStream bais = new ByteArrayInputStream(ingestMessageText.getBytes(), pos,
									ingestMessageText.getLength() - pos);
							// skip the part of the Text before the first \t

							String inputFilePath = tuple._1;
							IngestMessageAdapter ima = new IngestMessageAdapter(bais, IngestMessageAdapter.RecordType.LHR);

							Tuple2<String, String> fileInfo = LHRFeedbackUtils.getFileInfo(inputFilePath);

							// The timestamp always comes from the file path, overriding any value
							// set while the message was parsed.
							ima.setTimestamp(fileInfo._2);
							// fall back to values from the xml record
							if (StringUtils.isBlank(ima.getRecordID())) {
								ima.setRecordID(LHRFeedbackUtils.getIngestKeyFromRecord(ima.getRecord()));
							}
							if (StringUtils.isBlank(ima.getFileName())) {
								ima.setFileName(LHRFeedbackUtils.getFileNameFromRecord(ima.getRecord()));
							}

							// key is record id plus timestamp
							String key = null;
							// Record id and timestamp are joined with no separator, so id "R1"
							// with timestamp "100" gives key "R1100"; if either is blank the key
							// stays null and the filter below drops the message.
							if (StringUtils.isNotBlank(ima.getTimestamp()) && StringUtils.isNotBlank(ima.getRecordID()))
								key = ima.getRecordID() + ima.getTimestamp();
							return new Tuple2<String, IngestMessageAdapter>(key, ima);
						}
						// drop messages without a key
					}).filter(new Function<Tuple2<String, IngestMessageAdapter>, Boolean>() {
						private static final long serialVersionUID = 1L;

						@Override
						public Boolean call(Tuple2<String, IngestMessageAdapter> tuple) throws Exception {
							return tuple._1 != null;
						}
					});
			// Cached because both the HBase branch and the Elasticsearch branch start from this
			// RDD.
			ingestMessageAdaptersRDD.cache();
			// Note: the timestamp is incremented for each subsequent ingest
			// message with the same key.
			JavaPairRDD<ImmutableBytesWritable, Put> hbaseRDD = ingestMessageAdaptersRDD
					// sorted into a single partition so equal keys follow each other
					.sortByKey(true, 1).flatMapToPair(
							new PairFlatMapFunction<Tuple2<String, IngestMessageAdapter>, ImmutableBytesWritable, Put>() {
								private static final long serialVersionUID = 1L;

								@Override
								public Iterable<Tuple2<ImmutableBytesWritable, Put>> call(
										Tuple2<String, IngestMessageAdapter> tuple) throws Exception {
									IngestMessageAdapter ima = tuple._2;
									String key = tuple._1;
									// incrementer code
									int count = 3;
									// The map holds only the previous key and its offset. The
									// first key gets 3, a key equal to the previous one gets the
									// previous offset plus one, any other key gets 3. Sorted keys
									// A, A, B give offsets 3, 4, 3. This relies on the single
									// sorted partition keeping equal keys adjacent.
									if (incrMap.isEmpty()) {
										incrMap.put("key", new Tuple2<String, Integer>(key, 3));
									} else {
										Tuple2<String, Integer> incr = incrMap.get("key");
										if (key.equals(incr._1)) {
											count = incr._2 + 1;
										}
										incrMap.put("key", new Tuple2<String, Integer>(key, count));
									}
									// Throws NumberFormatException if the timestamp from the path
									// is not numeric, failing the task.
									long timestamp = Long.parseLong(ima.getTimestamp()) + count;

									return LHRFeedbackGenerator.getLHRFeedbackPutList(ima, Long.toString(timestamp));
								}
							});
			// This action is what runs the sort and Put generation; nothing before it executes.
			hbaseRDD.saveAsNewAPIHadoopDataset(ingestActivitiesConf); // write to
																		// activities
																		// HBase
			JavaRDD<String> genFilesRDD = ingestMessageAdaptersRDD.groupByKey()
					// get all ingest messages belonging to the object
					.map(new Function<Tuple2<String, Iterable<IngestMessageAdapter>>, String>() {
						private static final long serialVersionUID = 1L;

						@Override
						public String call(Tuple2<String, Iterable<IngestMessageAdapter>> tuple) throws Exception {
							// jsonMap stays null unless some message in the group has an error
							// list; a null result is filtered out below.
							List<Map<String, Object>> jsonMap = null;
							Iterator<IngestMessageAdapter> it = tuple._2.iterator();
							String ingestKey = null;
							String type = null;
							String ocn = null;
							String collectionId = null;
							String collectionStatus = null;
							String jobStatus = null;
							boolean isGray = false;
							boolean isLight = false;
							boolean isValid = true;
							while (it.hasNext()) {
								IngestMessageAdapter ima = it.next();

								// The descriptive fields come from whichever message the iterator
								// yields first; groupByKey gives no order within a group.
								if (ingestKey == null) {
									ingestKey = ima.getRecordID();
									// from the first IM in batch
									type = ima.getType();
									isGray = LHRFeedbackUtils.isGrayRecord(ima.getRecord());
									isLight = ima.getRecordStatus().equals(ActivitiesRecordStatus.LIGHT);
									isValid = LHRFeedbackUtils.isValid(ima.getRecord());
									collectionId = LHRFeedbackUtils.getProperCollectionId(ima.getCollectionId(),
											ima.getRecord());
									// substringBetween returns null when the c004 tags are absent,
									// and the ocn property is then left out.
									ocn = StringUtils.substringBetween(ima.getRecord(), "<c004>", "</c004>");
									collectionStatus = ima.getJobStatus();
									// the skipped flag reads the message's own job status (getJobStatus gives a display text)
									jobStatus = ima.getJobStatusName();
								}
								// Error lists from all messages in the group are appended to the
								// first non-null list, so one document carries every error.
								List<Map<String, Object>> inMap = ima.getErrorMap(IngestMessageAdapter.RecordType.LHR);
								if (inMap != null) {
									if (jsonMap == null) {
										jsonMap = inMap;
									} else {
										jsonMap.addAll(inMap); // merge error lists
									}
								}
							}
							String jsonOut = null;
							// An empty but non-null error list still produces a document.
							if (jsonMap != null) {
								JsonObject ret = new JsonObject();

								ret.addProperty(RECORD_ID, ingestKey);

								JsonObject feedback = new JsonObject();

								Gson gson = new Gson();
								// Serialising and reparsing turns the Java list into a JsonElement
								// that can be added to the Gson tree.
								JsonElement jsonElement = new JsonParser().parse(gson.toJson(jsonMap));
								feedback.add("errors", jsonElement);
								feedback.addProperty("done", 0);
								feedback.addProperty("unresolved", 0);
								feedback.addProperty("gray", isGray ? 1 : 0);
								feedback.addProperty("light", isLight ? 1 : 0);
								feedback.addProperty("valid", isValid ? 1 : 0);
								// valid and invalid are complementary 0/1 flags from the same
								// isValid result.
								feedback.addProperty("invalid", isValid ? 0 : 1);
								// skipped is 0 only when the job status name is PROCESSING or
								// SUCCESS; any other name gives 1.
								feedback.addProperty("skipped", (jobStatus.equals("PROCESSING") || jobStatus.equals("SUCCESS")) ? 0 : 1);
								feedback.addProperty("collection_type", type);
								feedback.addProperty("collection_id", collectionId);
								// Keys containing TRECX get no collection_status property.
								if (!ingestKey.contains("TRECX")){
									feedback.addProperty("collection_status", collectionStatus);
								}
								if (StringUtils.isNotBlank(ocn)) {
									feedback.addProperty("ocn", ocn);
								}
								ret.add("lhr_feedback", feedback);
								jsonOut = ret.toString();
							}
							return jsonOut;
						}
					})
					// drop objects without errors
					.filter(new Function<String, Boolean>() {
						private static final long serialVersionUID = 1L;

						@Override
						public Boolean call(String v1) throws Exception {
							return v1 != null;
						}
					});
			// Cached because the RDD is written twice: once as text and once to Elasticsearch.
			genFilesRDD.cache();

			// One JSON document per line under outputPath/ingestMessageES/.
			genFilesRDD.saveAsTextFile(esJsonPath);
			if (!SKIP.equals(esNodesConf)){
				// Uses ESPropertiesMap, so each document is upserted with record_id as its
				// Elasticsearch id.
				ESJsonProcessor.saveJsonToEs(genFilesRDD, ESPropertiesMap);
			}
		}
	}
}
