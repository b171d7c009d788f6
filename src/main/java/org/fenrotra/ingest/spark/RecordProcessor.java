/*
 * Batch Spark job that reads rows from an HBase table, keeps those marked as original or carrying
 * triples whose time falls inside a window, and upserts one JSON document per row into
 * Elasticsearch. main parses the window from the arguments, builds a scan limited to the data
 * family and turns the table into an RDD. selectDataRecords picks rows and returns their
 * qualifier-to-value maps. An inline function rebuilds a Flume event from each map, runs tag
 * interceptors over it and shapes the JSON, stamping the window start into every document.
 */
package org.fenrotra.ingest.spark;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.flume.Event;
import org.apache.flume.event.SimpleEvent;
import org.apache.flume.interceptor.Interceptor;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.fenrotra.ingest.elasticsearch.adapters.EventAdapter;
import org.fenrotra.ingest.flume.interceptor.TagCounterInterceptor;
import org.fenrotra.ingest.flume.interceptor.TagsInterceptor;
import org.fenrotra.ingest.util.ResultUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class RecordProcessor {

      private static final String RECORD_ID = "record_id";
      private static final String RECORD_TIMESTAMP = "record_timestamp";
      private static final String TIMESTAMP = "timestamp";
  
      /**
       * Every read goes through this one column family; the scan filter and selectDataRecords both
       * compare the source qualifier with SOURCE_VAL.
       */
      private static final byte[] FAMILY = Bytes.toBytes("data");
      private static final String DATA_QUAL_STR = "document";
      private static final byte[] DATA_QUAL = Bytes.toBytes(DATA_QUAL_STR);
  
      private static final byte[] SOURCE_QUAL = Bytes.toBytes("source");
      private static final byte[] SOURCE_VAL = Bytes.toBytes("original");
  
      private static final Logger LOG = LoggerFactory.getLogger(RecordProcessor.class);
  
      /**
       * Connector settings sent with the JSON: the document id comes from the record_id field and
       * writes are upserts, so rerunning a window updates documents that share a record_id.
       */
      private static HashMap<String, String> ESPropertiesMap = new HashMap<String, String>() {{
          put("es.mapping.id", "record_id");
          put("es.mapping.timestamp", "timestamp");
          put("es.resource", "diboard/metadata");
          put("es.write.operation", "upsert");
      }};
      /**
       * Arguments are the table name, the Elasticsearch nodes, an optional window start and an
       * optional window end; the end sits at index 3, so it can only be given together with a
       * start.
       */
      public static void main(String[] args) throws Exception {
          String tableName = args[0];
          String esNodes = args[1];
          Date to,since;
          Calendar now = Calendar.getInstance();
          boolean override=false;
          
          if (args.length > 3) {
        	  // Both dates accept yyyyMMdd or, when the text contains a T, yyyyMMdd'T'HHmmss,
        	  // parsed in the JVM's default time zone; a date-only value means midnight.
        	  if(args[3].contains("T")){
        		  to = new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(args[3]);
        	  }
        	  else{
        		  to = new SimpleDateFormat("yyyyMMdd").parse(args[3]);
        	  }
        	  	
            } else {
              // The end is read before now is moved back below, so the default window ends at the
              // current time.
              to = now.getTime();
            }
          if (args.length > 2) {
        	  if(args[2].contains("T")){
        		  since = new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(args[2]);
        	  }
        	  else{
        		  since = new SimpleDateFormat("yyyyMMdd").parse(args[2]);
        	  }
        	  // An explicit start switches selectDataRecords to each row's timestamp column
        	  // instead of cell write times.
        	  override=true;
            } else {
              // Default window is the last two hours, checked against cell write times.
              now.add(Calendar.HOUR,-2);
              since = now.getTime();
              override=false;
            }
          // Window start in epoch milliseconds, captured by the mapping function below and written
          // as the timestamp inside every document's original section.
          final String startEpochDate = Long.toString(since.getTime());
          if(override){
             LOG.info(new StringBuilder("Starting scan for records with (override) DEAP date since ").
                 append(since).append(", and before ").append(to).toString());
          }else{
            LOG.info(new StringBuilder("Starting scan for records with hbase date since ").
                    append(since).append(", and before ").append(to).toString());
          }
          SparkConf sc = new SparkConf().setAppName("IngestRecordProcessor");
          sc.set("hbase.tableName", tableName);
      	sc.set("es.nodes", esNodes);
          
          LOG.info(new StringBuilder("HBase table name: ").append(tableName).toString());
      
          SparkContext sparky = new SparkContext(sc);
         

          Configuration hbaseConf = HBaseConfiguration.create();
          // Both timeouts are 6000000 ms, which is 100 minutes per scanner call and per RPC.
          hbaseConf.set("hbase.client.scanner.timeout.period", "6000000");
          hbaseConf.set("hbase.rpc.timeout", "6000000");
          hbaseConf.set(TableInputFormat.INPUT_TABLE, tableName);
          Scan scan = new Scan();
          // Rows are fetched 100 per round trip, and only the newest version of each cell is read.
          scan.setCaching(100);
          scan.addFamily(FAMILY);
          scan.setMaxVersions(1);
          
          // Server-side pre-filter on source equal to original; HBase lets rows without a source
          // cell through by default, so the check in selectDataRecords still decides which rows
          // count.
          SingleColumnValueFilter filter = new SingleColumnValueFilter(FAMILY, SOURCE_QUAL, CompareFilter.CompareOp.EQUAL, SOURCE_VAL);
          scan.setFilter(filter);
          
          Job job = Job.getInstance(hbaseConf);
          TableMapReduceUtil.initTableMapperJob(tableName, scan,
  
          TableMapper.class, NullWritable.class, NullWritable.class, job);
          // initTableMapperJob writes the table and the serialized scan into the job's copy of the
          // configuration; taking that copy back is what makes TableInputFormat apply the family,
          // caching and filter.
          hbaseConf = job.getConfiguration();
          try (
                  JavaSparkContext context = new JavaSparkContext(sparky);
           
          ) {
  
              JavaPairRDD<ImmutableBytesWritable, Result> activitiesRDD = context.newAPIHadoopRDD(
                      hbaseConf,
                              TableInputFormat.class,
                              ImmutableBytesWritable.class,
                              Result.class);
    
              JavaRDD<Map<byte[], byte[]>> recordsRDD = selectDataRecords(since, to, activitiesRDD,override);
  
              JavaPairRDD<String, String> eventsRDD = recordsRDD.mapToPair(new PairFunction<Map<byte[], byte[]>, String, String>() {
                                       @Override
                                      public Tuple2<String,String> call(Map<byte[], byte[] > dataMap) {
                       
                      Event event = new SimpleEvent();
                              
                      Map<String, String> headers = new HashMap<>();
                      byte[] dataBytes = null;
                      
                      // The document qualifier becomes the event body and every other qualifier
                      // becomes a string header; a row without a document leaves the body null.
                      for (Map.Entry<byte[], byte[]> entry : dataMap.entrySet()) {
                          if(Bytes.toString(entry.getKey()).equals(DATA_QUAL_STR)) {
                              dataBytes = entry.getValue();
                          } else {
                              headers.put(Bytes.toString(entry.getKey()), Bytes.toString(entry.getValue()));
                          }
                      }
                      event.setHeaders(headers);
                      event.setBody(dataBytes);

                      Event tmp = event;
                      // TreeMap orders delegates by key, so json.tag (TagsInterceptor) runs before
                      // json.tag_count_array (TagCounterInterceptor), and each receives the event
                      // returned by the one before.
                      Map<String, Interceptor> delegates = new TreeMap<>();
  
                      delegates.put("json.tag_count_array", new TagCounterInterceptor.Builder().build());
                      delegates.put("json.tag", new TagsInterceptor.Builder().build());
  
                      for (Map.Entry<String, Interceptor> entry : delegates.entrySet()) {
                          try {
                              tmp = entry.getValue().intercept(tmp);
                          } catch (Exception e) {
                              // A failing interceptor does not drop the record: its key gets a
                              // JSON error object as a header, which the json. loop below
                              // publishes under the key without its prefix, such as tag or
                              // tag_count_array.
                              JsonObject jo = new JsonObject();
                              jo.addProperty("parsing_error", e.getClass() + ", " + e.getMessage());
                              tmp.getHeaders().put(entry.getKey(), jo.toString());
                              LOG.warn(new StringBuilder("record_id=").append(headers.get("recordId")).
                                      append(" has ").append(entry.getKey()).append(".parsing_error: ").
                                      append(jo.toString()).toString());
                          }
                      }
                      Map<String,Object> map=new EventAdapter(tmp.getHeaders()).asMap();
                      // record_id and record_timestamp move out of the original section to the top
                      // level, and the original timestamp is replaced by the window start.
                      String recordId=(String)map.remove(RECORD_ID);
                      String recordTimestamp=(String)map.remove(RECORD_TIMESTAMP);
                      //override timestamp with startEpochDate
                      map.put(TIMESTAMP, startEpochDate);
                      // Resulting shape: original (the adapter's map as JSON), timestamp (the
                      // record's own timestamp), record_id, records set to the string 1, and one
                      // field per json. header.
                      JsonObject ret = new JsonObject();
                      ret.add("original", new JsonParser().parse(new Gson().toJson(map)));
                      
                      ret.addProperty(TIMESTAMP, recordTimestamp);
                      ret.addProperty(RECORD_ID, recordId);
                      ret.addProperty("records", "1");
                      
  
                      for(Map.Entry<String, String> header : tmp.getHeaders().entrySet()) {
                          // Header values under json. are parsed as JSON text rather than stored
                          // as strings; the field name is what follows the first dot, so json.tag
                          // becomes tag.
                          if (header.getKey().startsWith("json.")) {
                              ret.add(header.getKey().substring(header.getKey().indexOf('.') + 1),
                                      new JsonParser().parse(header.getValue()));
                          }
                      }
  
            // The key is the row's internalFileName header; only the JSON values are passed on to
            // Elasticsearch.
            return  new Tuple2(headers.get("internalFileName"),ret.toString());
                  }
});
          ESJsonProcessor.saveJsonToEs(eventsRDD.values(),ESPropertiesMap);
          }
      }
  
      /**
       * Maps each table row to its data family map, or to null when rejected, then drops the nulls
       * so later stages see only selected rows.
       */
      private static JavaRDD<Map<byte[], byte[]>> selectDataRecords(final Date since, final Date to, JavaPairRDD<ImmutableBytesWritable, Result> activitiesRDD, final boolean override) {
          return activitiesRDD.map(
                  new Function<Tuple2<ImmutableBytesWritable, Result>, Map<byte[],byte[]>>() {
                      @Override
                      public Map<byte[], byte[]> call(Tuple2<ImmutableBytesWritable, Result> tuple) throws Exception {
                          Result result = tuple._2;
                          String source = ResultUtils.getStringOrNull(result, SOURCE_QUAL);
                          String triples = ResultUtils.getStringOrNull(result, Bytes.toBytes("triples"));
                          // A row is kept when its source equals original or when it has a triples
                          // cell; only rows with neither are rejected.
                          if((source == null || !source.equals(new String(SOURCE_VAL)))&&triples==null) {
                              return null;
                          }
                          Date ts=new Date();
                          if(override){
                        	  // With an explicit start the row's timestamp column must hold epoch
                        	  // milliseconds as text; a missing or non-numeric value makes
                        	  // parseLong throw and fails the task.
                        	  String tsval=ResultUtils.getStringOrNull(result, Bytes.toBytes("timestamp"));
                        	  ts=new Date(Long.parseLong(tsval));
                          }
                          else{
                        	  // Write time of the latest document cell, in epoch milliseconds; a row
                        	  // without a document takes the write time of its triples cell.
                        	  Cell cell = result.getColumnLatestCell(FAMILY, DATA_QUAL);
                        	  ts = new Date((cell != null ? cell : result.getColumnLatestCell(FAMILY, Bytes.toBytes("triples"))).getTimestamp());
                          }
                          // Both bounds are exclusive: a row stamped exactly at since or at to is
                          // dropped.
                          return ts.after(since) && ts.before(to) ? result.getFamilyMap(FAMILY) : null;
                      }
                  }).filter(new Function<Map<byte[], byte[]>, Boolean>() {
              @Override
              public Boolean call(Map<byte[], byte[]> data) throws Exception {
                  if (data != null) {
                      return true;
                  } else
                      return false;
              }
          });
      }
  
  }
