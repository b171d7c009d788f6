/*
 * Loads LHR batch stats into the HBase table Activities, giving repeated timestamp and record id
 * pairs distinct timestamps. Each tab-separated line becomes an LHRDoneData keyed by timestamp
 * followed by record id. All lines are sorted into one partition, so a counter can offset the
 * timestamp of each consecutive repeat before the put is built.
 */
package org.fenrotra.ingest.spark;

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
import org.apache.spark.api.java.function.PairFunction;
import org.fenrotra.ingest.util.LHRDoneData;
import org.fenrotra.ingest.util.LHRDoneDataUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;
import scala.Tuple3;

/**
 * Spark Job that loads into an HBase Activities table the Batch Stats related to an LHR load.
 * Each input line holds a key and the stats for a record; the lines are sorted by timestamp
 * and record id and turned into batch stats puts.
 *
 */
public class LoadLHRBatchStatsProcessor {
  private static final Logger LOG = LoggerFactory.getLogger(LoadLHRBatchStatsProcessor.class);
    
  public static void main(String[] args) throws Exception {
    String inputPath = args[0];
    
    Configuration hbaseConfig = HBaseConfiguration.create();
    Job hbaseJob = Job.getInstance(hbaseConfig);
    hbaseJob.setOutputFormatClass(TableOutputFormat.class);
    hbaseJob.getConfiguration().set(TableOutputFormat.OUTPUT_TABLE, "Activities");
    hbaseConfig = hbaseJob.getConfiguration();

    SparkConf sc = new SparkConf().setAppName("LoadLHRBatchStats");
    
    SparkContext sparky = new SparkContext(sc);
    
    try(JavaSparkContext javaSparkContext = new JavaSparkContext(sparky)) {
      // Holds, under the single entry "key", the previous key and its repeat count; the closure
      // carries its own copy of this map into the task.
      Map<String,Tuple2<String,Integer>> incrMap = new HashMap<String,Tuple2<String,Integer>>();
      JavaRDD<String> batchStatsDataRDD = javaSparkContext.textFile(inputPath);
      // sortByKey(true,1) sorts ascending into one partition, so the counter sees every record in
      // key order and repeats arrive next to each other.
      JavaPairRDD<ImmutableBytesWritable, Put> readSortRDD = batchStatsDataRDD.mapToPair(new PairFunction<String,String,LHRDoneData>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Tuple2<String,LHRDoneData> call(String s) throws Exception {
          String inKey = StringUtils.substringBefore(s, "\t");
          String value = StringUtils.substringAfter(s, "\t");
          
          // The triple's first element becomes the timestamp, its second goes to the constructor
          // with the stats, and its third becomes the record id.
          Tuple3<String,String,String> keyTuple = LHRDoneDataUtils.getTupleFromKey(inKey);
          LHRDoneData lhrDoneData = new LHRDoneData(value,keyTuple._2());
          lhrDoneData.setTimestamp(keyTuple._1());
          lhrDoneData.setFileName(LHRDoneDataUtils.getFileNameFromStats(value));
          lhrDoneData.setRecordId(keyTuple._3());
          
          // Keys compare as strings, e.g. "1000r1" sorts before "1000r2".
          String outKey = keyTuple._1() + keyTuple._3();
          
          return new Tuple2<String,LHRDoneData>(outKey,lhrDoneData);
        }}).sortByKey(true,1).mapToPair(
          new PairFunction<Tuple2<String,LHRDoneData>,ImmutableBytesWritable,Put>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Tuple2<ImmutableBytesWritable, Put> call(Tuple2<String,LHRDoneData> tuple)
            throws Exception {
          LHRDoneData lhrDoneData = tuple._2;
          String key = tuple._1;
          int count = 0;
          
          // Keys "1000r1", "1000r1", "1000r1", "1000r2" get counts 0, 1, 2, 0 and timestamps 1000,
          // 1001, 1002, 1000; a key differing from the previous one resets the count to 0.
          if (incrMap.isEmpty()) {
            incrMap.put("key", new Tuple2<String,Integer>(key,0));
          } else {
            Tuple2<String,Integer> incr = incrMap.get("key");
            if (key.equals(incr._1)) {
              count = incr._2 + 1;
            }
            incrMap.put("key", new Tuple2<String,Integer>(key,count));
          }
          
          // This is necessary to keep timestamps unique
          long timestamp = Long.parseLong(lhrDoneData.getTimestamp()) + count;
          
          // The put's row key is reused as the output key for TableOutputFormat.
          Put put = LHRDoneDataUtils.getBatchStatsPut(lhrDoneData,Long.toString(timestamp));
          
          return new Tuple2<ImmutableBytesWritable,Put>(new ImmutableBytesWritable(put.getRow()), put);
        }
       });
    readSortRDD.saveAsNewAPIHadoopDataset(hbaseConfig);
   }
  }
}
