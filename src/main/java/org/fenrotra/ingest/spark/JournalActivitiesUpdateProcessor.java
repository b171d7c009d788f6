package org.fenrotra.ingest.spark;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.fenrotra.ingest.util.journalupdate.JournalActivitiesUpdateUtils;
import org.fenrotra.ingest.util.journalupdate.JournalData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * Spark Job that runs to find all records in the Transaction Journal that were originally
 * dark and are now light based on the holding response object associated with that journal
 * record.  This job accepts as input the start and end time for which to scan through the
 * Transaction Journal looking for these records, and the output path in which to save the
 * list of records which is output as a JSON string per document.  The records are also
 * saved back to the Activities table.
 *
 */
public class JournalActivitiesUpdateProcessor {
  private static final Logger LOG = LoggerFactory.getLogger(JournalActivitiesUpdateProcessor.class);
    
  public static void main(String[] args) throws Exception {
    // Exactly three arguments are required: scan start time, scan end time, output path.
    if (args.length != 3) {
      LOG.error("Error running scan, missing scan start or end times or output path");
      System.exit(-1);
    }                

    //Input arguments
    String startTime = args[0];
    String endTime = args[1];
    String outputPath = args[2];
       
    SparkConf sparkConf = new SparkConf().setAppName("FindDarkToLightRecords");  
    Configuration conf = HBaseConfiguration.create();
    
    conf.set(TableInputFormat.INPUT_TABLE, "TransactionJournal");        
    // The range applies to cell timestamps, start inclusive and end exclusive. Both values must
    // parse as longs.
    conf.set("hbase.mapreduce.scan.timerange.start", startTime);
    conf.set("hbase.mapreduce.scan.timerange.end", endTime);      
    
    Job hbaseJob = Job.getInstance(conf);
    hbaseJob.setOutputFormatClass(TableOutputFormat.class);
    hbaseJob.getConfiguration().set(TableOutputFormat.OUTPUT_TABLE, "Activities");
    // One configuration carries both the input table for the scan and the output table for the
    // writes.
    conf = hbaseJob.getConfiguration();   
        
    try(JavaSparkContext context = new JavaSparkContext(sparkConf)) {      
      JavaPairRDD<ImmutableBytesWritable, Result> journalRDD = context.newAPIHadoopRDD(
          conf, TableInputFormat.class, ImmutableBytesWritable.class, Result.class);
      JavaRDD<JournalData> scanRDD = journalRDD.map(
          new Function<Tuple2<ImmutableBytesWritable, Result>, JournalData>() {
        private static final long serialVersionUID = 1L;
        
        @Override
        public JournalData call(Tuple2<ImmutableBytesWritable, Result> tuple)
            throws Exception {
          Result result = tuple._2;
             
          // Returns null for journal rows that do not qualify. The filter below removes them.
          return JournalActivitiesUpdateUtils.getActivityRowsFromJournal(result);
        }
      }).filter(new Function<JournalData,Boolean>() {
        private static final long serialVersionUID = 1L;
        
        @Override
        public Boolean call(JournalData journalData) throws Exception {                    
          return journalData != null;
        }
      });
      
      // Cached because two actions use it; without this the journal scan runs twice.
      scanRDD.cache();
      
      JavaPairRDD<ImmutableBytesWritable, Put> hbaseRDD = scanRDD.flatMapToPair(
          new PairFlatMapFunction<JournalData,ImmutableBytesWritable, Put>() {
        private static final long serialVersionUID = 1L;
        
        @Override
        public Iterable<Tuple2<ImmutableBytesWritable, Put>> 
          call(JournalData journalData) throws Exception {
          return JournalActivitiesUpdateUtils.getPutsForDarkToLight(journalData);
        }
      });
      // HBase is written before the text output, so a failure in the text save leaves these rows
      // already written.
      hbaseRDD.saveAsNewAPIHadoopDataset(conf);
      
      JavaRDD<String> esOutRDD = scanRDD.map(new Function<JournalData,String> () {
        private static final long serialVersionUID = 1L;
        @Override
        public String call(JournalData journalData) throws Exception {
          return JournalActivitiesUpdateUtils.getJsonIndexing(journalData);
        }
      });
      
      // The directory must not exist yet.
      esOutRDD.saveAsTextFile(outputPath);
    }
  }
}
