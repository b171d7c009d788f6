/*
 * Loads feedback for ingested records into the HBase table Activities and, optionally, into
 * Elasticsearch with a JSON text copy. Ingest message lines and batch stats lines are each keyed
 * by the text before their first tab. They are then right-outer-joined so every ingest message
 * survives, and the joined pairs feed both the HBase puts and the JSON documents. A separate
 * holding response input is turned straight into puts for the same table. Passing SKIP turns off
 * the ingest message input, the holding response input or the Elasticsearch output, and all writes
 * share one HBase output configuration and one start time.
 */
package org.fenrotra.ingest.spark;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.fenrotra.ingest.elasticsearch.adapters.IngestActivityAdapter;
import org.fenrotra.ingest.elasticsearch.adapters.IngestMessageAdapter;
import org.fenrotra.ingest.util.IngestActivity;
import org.fenrotra.ingest.util.feedback.FeedbackGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * Processor that gets used to generate the relevant
 * Feedback data for the system given the input files needed to generate this
 * data.
 *
 */
public class FeedbackProcessor {
  private static final Logger LOG = LoggerFactory.getLogger(FeedbackProcessor.class);

  /**
   * Field name that carries the record id in each JSON document; the Elasticsearch settings below
   * use it as the document id.
   */
  private static final String RECORD_ID = "record_id";  
  private static final String TIMESTAMP = "timestamp";  

  /**
   * Sentinel argument value that turns off a step: the ingest message path, the holding response
   * path or the Elasticsearch nodes.
   */
  private static final String SKIP = "SKIP";  
  
  
  /**
   * Settings handed to ESJsonProcessor.saveJsonToEs: documents go to the diboard/metadata resource
   * and are upserted under the value of their record_id field, so writing the same record again
   * updates one document rather than adding another.
   */
  private static HashMap<String, String> ESPropertiesMap = new HashMap<String, String>(){
      private static final long serialVersionUID = 1L;

      {
      put("es.mapping.id", RECORD_ID);          
      put("es.resource", "diboard/metadata");
      put("es.write.operation", "upsert");
      }
  };    
  
  /**
   * Expects six positional arguments: ingest message path, holding response path, batch stats
   * path, output directory, start time and Elasticsearch nodes; fewer than six throws
   * ArrayIndexOutOfBoundsException before any Spark work starts.
   */
  public static void main(String[] args) throws Exception {
    String ingestMessageInputPath = args[0];
    String holdingResponseInputPath = args[1];
    String batchStatsInputPath = args [2];
    String outputPath = args[3];
    // Appends three zeros to the text, so an argument of 12 becomes the start time 12000 passed to
    // every writer.
    String startTime = args[4] + "000";
    String esNodesConf = args[5];
    String statsOutputPath = outputPath + "/" + "ingestMessageAndProfile" + "/";
    String esJsonPath = outputPath + "/" + "ingestMessageES" + "/";

    // Job.getInstance copies the configuration, so the output table set on the job lands only in
    // that copy; reassigning the variable afterwards is what makes the saves below write to
    // Activities.
    Configuration ingestActivitiesConf = HBaseConfiguration.create();
    Job hbaseJob = Job.getInstance(ingestActivitiesConf);
    hbaseJob.setOutputFormatClass(TableOutputFormat.class);
    hbaseJob.getConfiguration().set(TableOutputFormat.OUTPUT_TABLE, "Activities");
    ingestActivitiesConf = hbaseJob.getConfiguration();   
    
    SparkConf sc = new SparkConf().setAppName("LoadIngestFeedback");
    
    // With SKIP no node list is set, and the JSON step below is skipped as well, so Elasticsearch
    // settings are never needed in that case.
    if (!SKIP.equals(esNodesConf)) {
      sc.set("es.nodes", esNodesConf);
    }
    
    SparkContext sparky = new SparkContext(sc);
    
    try(JavaSparkContext javaSparkContext = new JavaSparkContext(sparky)) {      

        // The batch stats path is read only inside this branch and is not checked for SKIP itself.
        if (!SKIP.equals(ingestMessageInputPath)) {            
        	JavaRDD<String> ingestMessageDataRDD = javaSparkContext.textFile(ingestMessageInputPath);
            JavaPairRDD<String, IngestMessageAdapter> ingestMessagePairRDD = getIngestMessagePairRDD(ingestMessageDataRDD);
            JavaRDD<String> batchStatsDataRDD = javaSparkContext.textFile(batchStatsInputPath);
            JavaPairRDD<String,IngestActivity> batchStatsPairRDD = getBatchStatsPairRDD(batchStatsDataRDD);
            JavaPairRDD<IngestMessageAdapter,IngestActivity> combinedRDD = getCombinedRDD(ingestMessagePairRDD,batchStatsPairRDD);
            saveHbaseIngestFeedbackRDD(ingestActivitiesConf, combinedRDD, startTime);
            // Both writes consume the same combined pairs; HBase feedback is written before the
            // JSON output.
            if (!SKIP.equals(esNodesConf)) {
              saveJsonRDD(esJsonPath,combinedRDD,startTime);
            }            
          }
          // Holding responses are handled independently of the ingest branch and go to the same
          // Activities table through the same configuration.
          if (!SKIP.equals(holdingResponseInputPath)) {
            saveHbaseRDD(ingestActivitiesConf,javaSparkContext,holdingResponseInputPath,startTime);
          }
    }  	
  }

  /**
   * Keys each line by its text before the first tab and parses the rest as a BIB ingest message,
   * e.g. "k1\tdata" gives ("k1", adapter of "data"). A line without a tab keeps its whole text as
   * key with an empty value, as StringUtils does when the separator is missing.
   */
  protected static JavaPairRDD<String,IngestMessageAdapter> getIngestMessagePairRDD(JavaRDD<String> ingestMessageDataRDD) {
    JavaPairRDD<String,IngestMessageAdapter> ingestMessagePairRDD = ingestMessageDataRDD.mapToPair(new PairFunction<String,String,IngestMessageAdapter>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Tuple2<String,IngestMessageAdapter> call(String imStr) throws Exception {
        String key = StringUtils.substringBefore(imStr, "\t");
        String value = StringUtils.substringAfter(imStr,"\t");
        IngestMessageAdapter ima = new IngestMessageAdapter(value,IngestMessageAdapter.RecordType.BIB);
        return new Tuple2<String,IngestMessageAdapter>(key,ima);
      }
    });
    return ingestMessagePairRDD;    
  }
  
  /**
   * Same split as for ingest messages: the key is the text before the first tab, and the rest,
   * later tabs included, is parsed into an IngestActivity.
   */
  protected static JavaPairRDD<String, IngestActivity> getBatchStatsPairRDD(JavaRDD<String> batchStatsDataRDD) {
    JavaPairRDD<String,IngestActivity> batchStatsPairRDD = batchStatsDataRDD.mapToPair(new PairFunction<String,String,IngestActivity>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Tuple2<String,IngestActivity> call(String s) throws Exception {
        String key = StringUtils.substringBefore(s, "\t");
        String value = StringUtils.substringAfter(s,"\t");
        IngestActivity ingestActivity = new IngestActivity(value);
        return new Tuple2<String,IngestActivity>(key, ingestActivity);
      }
    });
    return batchStatsPairRDD;
  }
  
  /**
   * The right outer join on the shared key keeps every ingest message whether or not batch stats
   * exist for it, and the string key is then dropped. A key present several times on both sides
   * yields every combination of its messages and activities.
   */
  protected static JavaPairRDD<IngestMessageAdapter,IngestActivity> getCombinedRDD(
		  JavaPairRDD<String,IngestMessageAdapter> ingestMessagePairRDD, 
		  JavaPairRDD<String,IngestActivity> batchStatsPairRDD) {
    JavaPairRDD<String,Tuple2<Optional<IngestActivity>,IngestMessageAdapter>> joinRDD = 
        batchStatsPairRDD.rightOuterJoin(ingestMessagePairRDD);
    JavaPairRDD<IngestMessageAdapter,IngestActivity> combinedRDD = joinRDD.mapToPair(
    		new PairFunction<Tuple2<String,Tuple2<Optional<IngestActivity>,IngestMessageAdapter>>,IngestMessageAdapter,IngestActivity>() {
      private static final long serialVersionUID = 1L;
      @Override
      public Tuple2<IngestMessageAdapter,IngestActivity> call(Tuple2<String,Tuple2<Optional<IngestActivity>,IngestMessageAdapter>> tuple) throws Exception {
        IngestActivity ingestActivity = null;
        // Messages with no matching stats get an empty IngestActivity instead of null, so both
        // writers always receive an activity.
        if (tuple._2._1.isPresent()) {
          ingestActivity = tuple._2._1.get();
        } else {
          ingestActivity = new IngestActivity();
        }
        return new Tuple2<IngestMessageAdapter,IngestActivity>(tuple._2._2,ingestActivity);
      }
    });
    return combinedRDD;
  }
  
  /**
   * Each pair expands into the list of puts FeedbackGenerator builds from the message, its
   * activity and the start time; an empty list writes nothing for that pair.
   */
  protected static void saveHbaseIngestFeedbackRDD(Configuration ingestActivitiesConf,
      JavaPairRDD<IngestMessageAdapter,IngestActivity> combinedRDD, String startTime) {
    JavaPairRDD<ImmutableBytesWritable , Put> hbaseIngestFeedbackRDD = combinedRDD.flatMapToPair(
        new PairFlatMapFunction<Tuple2<IngestMessageAdapter,IngestActivity>,ImmutableBytesWritable, Put>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Iterable<Tuple2<ImmutableBytesWritable, Put>> call(Tuple2<IngestMessageAdapter,IngestActivity> tuple) throws Exception {
        IngestMessageAdapter ima = tuple._1;
        IngestActivity ingestActivity = tuple._2;
        return FeedbackGenerator.getIngestFeedbackPutList(ima,ingestActivity,startTime);
      }});
    hbaseIngestFeedbackRDD.saveAsNewAPIHadoopDataset(ingestActivitiesConf);
  }
  
  /**
   * Builds one JSON document per pair with three members: lbd_feedback from the LBD view of the
   * message, feedback from its BIB view merged with the activity, and record_id. The documents are
   * upserted into Elasticsearch and also saved as text under esJsonPath.
   */
  protected static  void saveJsonRDD(String esJsonPath, 
	      JavaPairRDD<IngestMessageAdapter,IngestActivity> combinedRDD, String startTime) 
	      throws Exception {
    {
      JavaRDD<String> jsonRDD = combinedRDD.map(new Function<Tuple2<IngestMessageAdapter,IngestActivity>,String>() {
        private static final long serialVersionUID = 1L;
        
        @Override
        public String call(Tuple2<IngestMessageAdapter,IngestActivity> tuple) throws Exception {
          IngestMessageAdapter ima = tuple._1;
          IngestActivityAdapter iaa = new IngestActivityAdapter(tuple._2);
          Map<String,Object> map = ima.asMap(IngestMessageAdapter.RecordType.BIB);
          // putAll runs after the BIB map is built, so an activity value replaces a message value
          // under the same key, and the timestamp set next replaces both.
          map.putAll(iaa.asMap());
          String recordId = ima.getRecordID();
          
          map.put(TIMESTAMP, startTime);
          
          JsonObject ret = new JsonObject();
          ret.add("lbd_feedback",
              (new JsonParser()).parse(new Gson().toJson(ima.asMap(IngestMessageAdapter.RecordType.LBD))));
          ret.add("feedback",(new JsonParser()).parse(new Gson().toJson(map)));
          // record_id sits at the top level because es.mapping.id names this field as the document
          // id.
          ret.addProperty(RECORD_ID, recordId);
          
          return ret.toString();
        }});
      ESJsonProcessor.saveJsonToEs(jsonRDD, ESPropertiesMap);
      jsonRDD.saveAsTextFile(esJsonPath);
    }
  }

  /**
   * Reads the holding response text file and writes the puts that FeedbackGenerator derives from
   * each line, stamped with the start time, to the table named in the configuration.
   */
  protected static  void saveHbaseRDD(Configuration ingestActivitiesConf, 
	          JavaSparkContext javaSparkContext, 
	          String holdingResponseInputPath, 
	          String startTime) {
    JavaRDD<String> holdingResponseDataRDD = javaSparkContext.textFile(holdingResponseInputPath);
    JavaPairRDD<ImmutableBytesWritable , Put> hbaseRDD = holdingResponseDataRDD.flatMapToPair(
        new PairFlatMapFunction<String,ImmutableBytesWritable, Put>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Iterable<Tuple2<ImmutableBytesWritable, Put>> call(String input) throws Exception {
        return FeedbackGenerator.getHoldingPutList(input,startTime);
      }});
    hbaseRDD.saveAsNewAPIHadoopDataset(ingestActivitiesConf);
  }

}
