/*
 * Spark batch job that rereads one HBase table, named by the first argument, and writes correcting
 * Puts back to it. Rows are kept when their source column is original or when they carry a triples
 * column. A kept row lacking source gets the type, dataType and source markers. A row whose
 * document is made only of Base64 characters gets it replaced by the decoded bytes, once a rerun
 * of TripleBuilderInterceptor yields as many triples as the stored column. The table name reaches
 * the output setup through the Spark conf, and the corrections are dumped as text before being
 * saved to the table.
 */
package org.fenrotra.ingest.spark;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.flume.Event;
import org.apache.flume.event.SimpleEvent;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.fenrotra.ingest.flume.interceptor.TripleBuilderInterceptor;
import org.fenrotra.ingest.util.ResultUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import py4j.Base64;

import scala.Tuple2;

public class DatabaseCorrectionProcessor {
  private static final String RECORD_ID = "record_id";

  private static final String RECORD_TIMESTAMP = "record_timestamp";
  private static final String TIMESTAMP = "timestamp";

  private static final byte [] FAMILY = Bytes.toBytes("data");
  private static final byte [] DATA_QUAL = Bytes.toBytes("document");
  private static final String RID_QUAL_STR = "recordId";
  private static final byte [] RID_QUAL = Bytes.toBytes("recordId");
  private static final byte [] TYPE_QUAL = Bytes.toBytes("type");
  private static final byte [] TYPE_VAL = Bytes.toBytes("ingest");
  private static final byte [] SOURCE_QUAL = Bytes.toBytes("source");
  private static final byte [] SOURCE_VAL = Bytes.toBytes("original");
  private static final byte [] DATA_TYPE_QUAL = Bytes.toBytes("dataType");
  private static final byte [] DATA_TYPE_VAL = Bytes.toBytes("record");

  private static final Logger LOG = LoggerFactory.getLogger(DatabaseCorrectionProcessor.class);

  @SuppressWarnings("serial")
  private static HashMap<String, String> ESPropertiesMap = new HashMap<String, String>() {{
    put("es.mapping.id", RECORD_ID);
    put("es.mapping.timestamp", TIMESTAMP);
    put("es.resource", "diboard/metadata");
    put("es.write.operation", "upsert");
  }};

 public static void main(String[] args) throws Exception {
    String table = args[0];

    SparkConf conf = new SparkConf();
    conf = conf.setAppName("DatabaseCorrectionProcessor");

    // Kept in the Spark conf so it can be read back from the RDD's context when the output job is
    // set up.
    conf.set("hbase.tableName", table);
    LOG.info("HBase table name: {}", table);

    SparkContext sparkContext = new SparkContext(conf);


    // Initialize the HBaseConfiguration.
    Configuration hbaseConf = HBaseConfiguration.create();

    // Set the inputTable String in the form "namespace:tablename",
    // where tablename is the name of your hbase table, and namespace is its namespace.
    hbaseConf.set(TableInputFormat.INPUT_TABLE, table);

    // The scan reads only the data family and the newest version of each cell, fetching 100 rows
    // per round trip.
    org.apache.hadoop.hbase.client.Scan scan = new org.apache.hadoop.hbase.client.Scan();
    scan.setCaching(100);
    scan.addFamily(FAMILY);
    scan.setMaxVersions(1);

    org.apache.hadoop.mapreduce.Job job =
        org.apache.hadoop.mapreduce.Job.getInstance(hbaseConf);
    // Used only to fill the configuration with the serialized scan; the job itself is never
    // submitted.
    org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil.initTableMapperJob(table, scan,
        org.apache.hadoop.hbase.mapreduce.TableMapper.class,
        org.apache.hadoop.io.NullWritable.class, org.apache.hadoop.io.NullWritable.class, job);

    // Job.getInstance copied hbaseConf, so the scan settings live only in the job's configuration
    // and must be taken from it.
    hbaseConf =  job.getConfiguration();


    try (final JavaSparkContext context = new JavaSparkContext(sparkContext)) {
      String sourceValStr = new String(SOURCE_VAL);
      // keep only rows whose source is "original" or that already carry triples
      JavaPairRDD<ImmutableBytesWritable, Result> activitiesRDD = context.newAPIHadoopRDD(
          hbaseConf, TableInputFormat.class, ImmutableBytesWritable.class, Result.class)
          .mapToPair(new PairFunction<Tuple2<ImmutableBytesWritable,Result>,ImmutableBytesWritable,Result>() {
            public Tuple2<ImmutableBytesWritable, Result> call(Tuple2<ImmutableBytesWritable, Result> tuple) throws Exception {
              Result result = tuple._2;
              String source = ResultUtils.getStringOrNull(result, SOURCE_QUAL);
              String triples = ResultUtils.getStringOrNull(result, Bytes.toBytes("triples"));
              // && binds tighter than ||, so a row whose source is, say, derived but which has a
              // triples column is still kept, and a row with neither is dropped.
              if (source != null && source.equals(sourceValStr) || triples != null) {
                return tuple;
              } else {
                // Rows that fail the test become null here and are removed by the filter below.
                return null;
              }
          }}).filter(new Function<Tuple2<ImmutableBytesWritable,Result>,Boolean>() {
            public Boolean call(Tuple2<ImmutableBytesWritable, Result> data) throws Exception {
              if (data != null) { return true; } else { return false; }
            }
          });

      activitiesRDD.cache();

      Configuration nosqlConf = HBaseConfiguration.create();
      String tableName = activitiesRDD.context().getConf().get("hbase.tableName");
      nosqlConf.set(TableOutputFormat.OUTPUT_TABLE, tableName);

      // The Job takes a copy of nosqlConf. The output table is set on that copy, and nosqlConf is
      // then replaced by it, so it also carries the TableOutputFormat class that the save at the
      // end needs.
      org.apache.hadoop.mapreduce.Job nosqljob = org.apache.hadoop.mapreduce.Job.getInstance(nosqlConf);
      nosqljob.setOutputFormatClass(TableOutputFormat.class);
      nosqljob.getConfiguration().set(TableOutputFormat.OUTPUT_TABLE, tableName);

      nosqlConf = nosqljob.getConfiguration();

      // Matches any character outside the Base64 alphabet. Because only characters are checked, a
      // JSON body such as {"a":1} is left alone, while any body drawn wholly from letters, digits,
      // +, / and = is decoded.
      final Pattern p = Pattern.compile("([^A-Za-z0-9+/=])");

      JavaPairRDD<ImmutableBytesWritable, Put> correctionsRDD = activitiesRDD.mapToPair(
        new PairFunction<Tuple2<ImmutableBytesWritable,Result>, ImmutableBytesWritable,Put>() { 
          public Tuple2<ImmutableBytesWritable, Put> call(Tuple2<ImmutableBytesWritable, Result> pair) throws Exception {
            // Stays null unless a marker fix or a decode applies; such rows return null and are
            // filtered out below.
            Put put = null;
            Result result = pair._2;

            String id = ResultUtils.getStringOrNull(result, RID_QUAL);
            // Only rows with no source column get the markers, so a row that already has a source
            // keeps it.
            if (ResultUtils.getStringOrNull(result, SOURCE_QUAL) == null) {
              put = new Put(result.getRow());

              put.addColumn(FAMILY, TYPE_QUAL, TYPE_VAL);
              put.addColumn(FAMILY, DATA_TYPE_QUAL, DATA_TYPE_VAL);
              put.addColumn(FAMILY, SOURCE_QUAL, SOURCE_VAL);
              // A row without a recordId keeps it missing.
              if (id != null) put.addColumn(FAMILY, RID_QUAL, Bytes.toBytes(id));
            }

            byte[] body = result.getValue(FAMILY, DATA_QUAL);
            String bodyToString = Bytes.toString(body);
            // A row without a document has nothing to decode.
            boolean foundOtherThanBase64 = bodyToString == null || p.matcher(bodyToString).find();

            if (!foundOtherThanBase64) {
              // Reuses the Put from the marker branch, so a row needing both fixes gets one
              // mutation.
              if (put == null) {
                put = new Put(result.getRow());
              }

              byte[] decodedBody = Base64.decode(body);
              put.addColumn(FAMILY, DATA_QUAL, decodedBody);
              if (id != null) put.addColumn(FAMILY, RID_QUAL, Bytes.toBytes(id));

              // check that number of triples remains the same
              String originalTriplesRecord = ResultUtils.getStringOrNull(result, Bytes.toBytes("triples"));
              // A triples column must parse to a JSON array, otherwise the cast throws. A row
              // without one has no count to compare.
              JsonArray originalJo = originalTriplesRecord == null ? null : (JsonArray)(new JsonParser()).parse(originalTriplesRecord);

              // Every data column except document is turned back into a header, so the interceptor
              // runs on the decoded body with the row's other columns as headers.
              Map<String, String> headers = new HashMap<String, String>();
              Map<byte[], byte[]> dataMap = result.getFamilyMap(FAMILY);
              for(Map.Entry<byte[], byte[]> entry: dataMap.entrySet()) {
                if (!Bytes.toString(DATA_QUAL).equals(Bytes.toString(entry.getKey()))) {
                  headers.put(Bytes.toString(entry.getKey()), Bytes.toString(entry.getValue()));
                }
              }
              Event tmp = new SimpleEvent();
              tmp.setHeaders(headers);
              tmp.setBody(decodedBody);
              tmp = new TripleBuilderInterceptor.Builder().build().intercept(tmp);

              // The interceptor's output is expected under json.triples and must parse as a JSON
              // array, or the cast throws.
              String newTriplesRecord = tmp.getHeaders().get("json.triples");
              JsonArray newJo = (JsonArray)(new JsonParser()).parse(newTriplesRecord);

              // A count mismatch fails the task. Since the map runs lazily, the run stops during
              // the text dump, before any Put is written back.
              if (originalJo != null && newJo.size() != originalJo.size()) {
                throw new RuntimeException("triples records do not match original=" + originalTriplesRecord + ", new=" + newTriplesRecord);
              }
            }

            if (put == null) {
              return null;
            }

            return new Tuple2<ImmutableBytesWritable, Put>(new ImmutableBytesWritable(put.getRow()), put);
          }
        })
      .filter(new Function<Tuple2<ImmutableBytesWritable,Put>,Boolean>() {
        public Boolean call(Tuple2<ImmutableBytesWritable, Put> data) throws Exception {
          if (data != null) { return true; } else { return false; }
        }
      });

      // Cached because the corrections feed two actions, the text dump and the table write, which
      // would otherwise rescan and recompute them.
      correctionsRDD.cache();

      // Each run dumps into a folder of its own under /tmp/activities-corrections, named by the
      // time of the dump, so a second run does not fail on the first one's.
      correctionsRDD.map(new Function<Tuple2<ImmutableBytesWritable,Put>,Map<String, Object>>(){
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Map<String, Object> call(Tuple2<ImmutableBytesWritable, Put> pair) throws Exception {
          Map<String, Object> ret = new HashMap<String, Object>();
          // Every cell of these Puts is in the data family, so the first family map holds the
          // whole row. Values are shown as strings, including the decoded document.
          for(org.apache.hadoop.hbase.KeyValue kv : (List<org.apache.hadoop.hbase.KeyValue>) (List) pair._2.getFamilyMap().values().iterator().next()) {
            ret.put(Bytes.toString(kv.getQualifier()), Bytes.toString(kv.getValue()));
          }

          return ret;
        }
      }).saveAsTextFile("/tmp/activities-corrections/" + System.currentTimeMillis());

      // Writes each Put to the table named in nosqlConf, the same table that was scanned.
      correctionsRDD.saveAsNewAPIHadoopDataset(nosqlConf);
    }
  }
}
