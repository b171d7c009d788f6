/*
 * Streaming Spark job that receives Flume events in ten-second batches, stores each event as an
 * HBase row and indexes a JSON document for it in Elasticsearch. Each batch is converted into
 * Flume SimpleEvents, and that RDD feeds two actions: a Put per event written through
 * TableOutputFormat, and an interceptor chain whose result is shaped into the same JSON layout
 * RecordProcessor produces. Rows are written with source set to original, the value
 * RecordProcessor's scan selects on.
 */
package org.fenrotra.ingest.spark;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.flume.Event;
import org.apache.flume.event.SimpleEvent;
import org.apache.flume.interceptor.Interceptor;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaReceiverInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.flume.FlumeUtils;
import org.apache.spark.streaming.flume.SparkFlumeEvent;
import org.fenrotra.ingest.elasticsearch.adapters.EventAdapter;
import org.fenrotra.ingest.flume.interceptor.TagCounterInterceptor;
import org.fenrotra.ingest.flume.interceptor.TagsArrayInterceptor;
import org.fenrotra.ingest.flume.interceptor.TagsInterceptor;
import org.fenrotra.ingest.flume.interceptor.TripleBuilderInterceptor;
import org.fenrotra.ingest.util.IngestKeyBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import scala.Tuple2;

public class RecordStreamProcessor {

	private static final String RECORD_ID = "record_id";
	private static final String RECORD_TIMESTAMP = "record_timestamp";
	private static final String TIMESTAMP = "timestamp";

	/**
	 * Columns written to every row; type, dataType and source are fixed markers added after the
	 * event's own headers.
	 */
	final static byte[] FAMILY = Bytes.toBytes("data");
	final static byte[] DATA_QUAL = Bytes.toBytes("document");

	/**
	 * Header holding the record id that, together with the timestamp header, forms the row key.
	 */
	private static final String RID_QUAL_STR = "recordId";

	final static byte[] TYPE_QUAL = Bytes.toBytes("type");
	final static byte[] TYPE_VAL = Bytes.toBytes("ingest");

	final static byte[] SOURCE_QUAL = Bytes.toBytes("source");
	final static byte[] SOURCE_VAL = Bytes.toBytes("original");

        final static byte[] DATA_TYPE_QUAL = Bytes.toBytes("dataType");
        final static byte[] DATA_TYPE_VAL = Bytes.toBytes("record");

	private static final Logger LOG = LoggerFactory
			.getLogger(RecordStreamProcessor.class);

	static HashMap<String, String> ESPropertiesMap = new HashMap<String, String>() {
		{
			put("es.mapping.id", "record_id");
			put("es.mapping.timestamp", "timestamp");
			put("es.resource", "diboard/metadata");
			put("es.write.operation", "upsert");
		}
	};

	/**
	 * Arguments are the HBase table, the Flume receiver host and port, and the Elasticsearch
	 * nodes; all four are required and are stored in the Spark configuration, from which the
	 * stream code reads them back.
	 */
	public static void main(String[] args) throws Exception {
		String tableName = args[0];
		String flumeHost = args[1];
		String flumePort = args[2];
		String esNodes = args[3];

		SparkConf sc = new SparkConf().setAppName("IngestRecordStreamProcessor");
		sc.set("hbase.tableName", tableName);
		sc.set("flume.host", flumeHost);
		sc.set("flume.port", flumePort);
		sc.set("es.nodes", esNodes);

		LOG.info("HBase table name: {}", tableName);
		LOG.info("Flume host name: {}", flumeHost);
		LOG.info("Flume host port number# {}", flumePort);

		SparkContext sparky = new SparkContext(sc);
		try (JavaSparkContext context = new JavaSparkContext(sparky);) {

			String host = context.getConf().get("flume.host");
			String port = context.getConf().get("flume.port");

			JavaStreamingContext ssc = new JavaStreamingContext(context,
					Durations.seconds(10));

			// FlumeUtils.createStream starts a receiver listening on this host and port for events
			// pushed by Flume; a port that is not an integer fails here.
			JavaReceiverInputDStream<SparkFlumeEvent> flumeStream = FlumeUtils
					.createStream(ssc, host, Integer.parseInt(port));

			flumeStream.foreachRDD(new Function<JavaRDD<SparkFlumeEvent>, Void>() {
				@Override
				public Void call(JavaRDD<SparkFlumeEvent> rdd) throws Exception {

					// One stamp per batch, taken when the batch is processed on the driver; every
					// document in the batch carries it as its original timestamp.
					final String startEpochDate = Long.toString(new Date()
							.getTime());
					// Copies each received event into a SimpleEvent with String headers and the
					// body bytes; eventsRDD is not cached, so each of the two actions below redoes
					// this conversion from the batch.
					JavaRDD<Event> eventsRDD = rdd
							.map(new Function<SparkFlumeEvent, Event>() {
								@Override
								public Event call(SparkFlumeEvent event) {
									Event ret = new SimpleEvent();

									Map<String, String> headers = new HashMap<>();
									for (Map.Entry<CharSequence, CharSequence> entry : event
											.event().getHeaders().entrySet()) {
										headers.put(entry.getKey().toString(),
												entry.getValue().toString());
									}
									ret.setHeaders(headers);
									ret.setBody(event.event().getBody().array());

									return ret;
								}
							});

					// send events to HBase
					Configuration hconf = HBaseConfiguration.create();
					String tableName = rdd.context().getConf()
							.get("hbase.tableName");
					// TableOutputFormat takes the destination table from hbase.mapred.outputtable;
					// it is set again on the job's configuration because Job.getInstance works on
					// a copy.
					hconf.set("hbase.mapred.outputtable", tableName);
					Job job = Job.getInstance(hconf);
					job.setOutputFormatClass(TableOutputFormat.class);
					job.getConfiguration().set(
							"hbase.mapred.outputtable", tableName);
					hconf = job.getConfiguration();
 				  JavaPairRDD<ImmutableBytesWritable, Put> hbaseRDD = eventsRDD
							.mapToPair(new PairFunction<Event, ImmutableBytesWritable, Put>() {
								@Override
								public Tuple2<ImmutableBytesWritable, Put> call(
										Event event) throws Exception {
									Map<String, String> headers = event
											.getHeaders();
									// Row key comes from the recordId header and the timestamp
									// header read as epoch milliseconds; an event without a
									// numeric timestamp header makes parseLong throw and fails the
									// batch's write.
									Put put = new Put(
											new IngestKeyBuilder()
													.buildIngestTableKey(
															headers.get(RID_QUAL_STR),
															new Date(
																	Long.parseLong(headers
																			.get("timestamp")))));
									Interceptor[] delegates = new Interceptor[] {
											new TripleBuilderInterceptor.Builder()
													.build()}; 
									Event tmp = event;
									for (Interceptor delegate : delegates) {
										tmp = delegate.intercept(tmp);
									}
									// The body is stored unchanged under document, the qualifier
									// RecordProcessor reads back as the event body.
									put.addColumn(FAMILY,
											DATA_QUAL, event.getBody());

									for (Map.Entry<String, String> header : headers
											.entrySet()) {
										// A json. prefix is stripped from header names, so
										// json.tag is stored as tag; other headers keep their
										// names.
										String qualifier = header.getKey()
												.startsWith(
														"json.") ? header
												.getKey().substring(
														header.getKey().indexOf(
																'.') + 1)
												: header.getKey();
										put.addColumn(FAMILY,
												Bytes.toBytes(qualifier),
												Bytes.toBytes(header.getValue()));
									}
									put.addColumn(FAMILY, TYPE_QUAL, TYPE_VAL);
									put.addColumn(FAMILY, DATA_TYPE_QUAL, DATA_TYPE_VAL);
									
									// source=original is the value RecordProcessor's scan filter
									// and selectDataRecords look for.
									put.addColumn(FAMILY, SOURCE_QUAL,
											SOURCE_VAL);
									return new Tuple2(
											new ImmutableBytesWritable(
													put.getRow()), put);
								}

							});
					// Writing the Puts is an action, so it completes before the Elasticsearch
					// mapping below is evaluated.
					hbaseRDD.saveAsNewAPIHadoopDataset(hconf);

					
					// Persist intercepted events to ES
					JavaRDD<String> jsonRDD = eventsRDD
							.map(new Function<Event, String>() {
								@Override
								public String call(Event event)
										throws Exception {
									Event tmp = event;
									// Runs in array order with no error handling: an exception
									// from any interceptor fails the task, whereas the batch job
									// records a parsing_error header and continues.
									Interceptor[] delegates = new Interceptor[] {
											new TagCounterInterceptor.Builder()
													.build(),
											new TagsArrayInterceptor.Builder()
													.build(),
											new TagsInterceptor.Builder()
													.build() };
									for (Interceptor delegate : delegates) {
										tmp = delegate.intercept(tmp);
									}
									// Same document shape as RecordProcessor: record_id and
									// record_timestamp at top level, the batch stamp as original
									// timestamp, records set to 1, plus one field per json. header
									// parsed as JSON.
									Map<String, Object> map = new EventAdapter(
											tmp.getHeaders()).asMap();
									String recordId = (String) map
											.remove(RECORD_ID);
									String recordTimestamp = (String) map
											.remove(RECORD_TIMESTAMP);
									// override timestamp with startEpochDate
									map.put(TIMESTAMP, startEpochDate);
									JsonObject ret = new JsonObject();
									ret.add("original", new JsonParser()
											.parse(new Gson().toJson(map)));

									ret.addProperty(TIMESTAMP,
											recordTimestamp);
									ret.addProperty(RECORD_ID,
											recordId);
									ret.addProperty("records", "1");

									for (Map.Entry<String, String> header : tmp
											.getHeaders().entrySet()) {
										if (header.getKey().startsWith("json.")) {
											ret.add(header
													.getKey()
													.substring(
															header.getKey()
																	.indexOf(
																			'.') + 1),
													new JsonParser().parse(header.getValue()));
										}
									}
									return ret.toString();
								}
							});

					    ESJsonProcessor.saveJsonToEs(jsonRDD,ESPropertiesMap);

					return null;
				}

			});

			// Nothing is received until start; awaitTermination blocks until the streaming context
			// stops, after which the try block closes the Spark context.
			ssc.start();
			ssc.awaitTermination();
		}
	}
}
