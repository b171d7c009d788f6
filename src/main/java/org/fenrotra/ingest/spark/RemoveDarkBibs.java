package org.fenrotra.ingest.spark;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.spark.Accumulator;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.fenrotra.ingest.XMLHelper;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.fenrotra.ingest.tableinfo.ActivitiesSource;
import org.fenrotra.ingest.util.ActivitiesPutBuilder;
import org.fenrotra.ingest.util.batchreport.DoneData;
import org.fenrotra.ingest.util.batchreport.DoneDataUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
* 
 * Finds all records marked dark for more than configured number of hours and prepares a 
 * list of DELETE requests for those records. Subsequently, updates the Acitivities table 
 * with feedback entires for successfully generated delete requests
 *
 */
public class RemoveDarkBibs {
	
	private static final Logger LOG = LoggerFactory.getLogger(RemoveDarkBibs.class);
	
	//  SRW request template for updating cataloging DB
	private final static String SRW_TEMPLATE = 
			"<ns2:updateRequest xmlns:ns2=\"http://www.loc.gov/zing/srw/update/\" xmlns:srw=\"http://www.loc.gov/zing/srw/\">"
			+ "\n      <srw:version>2.0</srw:version>"
			+ "\n      <ns2:operation>info:srw/operation/1/$OPERATION$</ns2:operation>"
			+ "\n      <ns2:recordIdentifier>$RECORDID$</ns2:recordIdentifier>"
			+ "\n      <srw:record>"
			+ "\n        <srw:recordSchema>info:oclc/schema/1/CDFXML</srw:recordSchema>"
			+ "\n        <srw:recordPacking>xml</srw:recordPacking>"
			+ "\n        <srw:recordData>$CDFRECORD$</srw:recordData>"
			+ "\n      </srw:record>"
			+ "\n      <srw:extraRequestData>"
			+ "\n          <EventInfo>"
			+ "\n             <ProcessId>$PROCESSID$</ProcessId>"
			+ "\n            <TransactionId>$TRANSACTIONID$</TransactionId>"
			+ "\n          </EventInfo>"
			+ "\n    </srw:extraRequestData>"
			+ "\n   </ns2:updateRequest>";

	// Spark constants
	private static final String appName = "RemoveDarkBibs";
	private static final String transactionId = appName + "-" + new Date().getTime();

	public static void main(String[] args) throws Exception {
		
		// Needs at least three arguments; any extra ones are ignored.
		if(args.length < 3){
			LOG.error("Arguments required: institution, timerHours and outputPath");
			System.exit(1);
		}
		// Input arguments
		String institution = args[0];
		// A value that is not a number throws NumberFormatException and ends the run.
		long timerHours = Long.parseLong(args[1]);
		String outputPath = args[2];
		
		LOG.info("Institution: " + institution);
		LOG.info("Timer (hours): " + timerHours);
		LOG.info("Output Path: " + outputPath);
		LOG.info("App Name: " + appName);
		LOG.info("TransactionId: " + transactionId);
		
		SparkConf sparkConf = new SparkConf().setAppName(appName);
		
		// Setup Activities table job for input and output
		Configuration activitiesConf = HBaseConfiguration.create();
		// The same table is both read and written.
		activitiesConf.set(TableInputFormat.INPUT_TABLE, "Activities");
		Job job = Job.getInstance(activitiesConf);
		job.setOutputFormatClass(TableOutputFormat.class);
		job.getConfiguration().set(TableOutputFormat.OUTPUT_TABLE, "Activities");
		// Job.getInstance works on a copy of the configuration, so the job's copy is taken back.
		// That way the output format and output table reach saveAsNewAPIHadoopDataset.
		activitiesConf = job.getConfiguration();

		// The Spark context is closed when the work finishes or throws.
		try (JavaSparkContext context = new JavaSparkContext(sparkConf)) {
			JavaPairRDD<ImmutableBytesWritable, Result> activitiesRDD = context
					.newAPIHadoopRDD(activitiesConf, TableInputFormat.class, ImmutableBytesWritable.class, Result.class);
			createFFDeleteRequests(activitiesConf, activitiesRDD, context, institution, timerHours, outputPath);
		}
		
	}

	/**
	 * 
	 * Filters records from activities table for given institution, and for records that are marked dark for
	 * more than configured number of $timerHours. Generates delete requests for such records and saves those 
	 * to HDFS. Finally, updates reesponsible activities table entries with feedback entries for successfully
	 * genetrated delete requests
	 * 
	 * 	
	 * @param activitiesConf
	 * @param activitiesRDD
	 * @param context
	 * @param institution
	 * @param hours
	 * @param outputPath
	 */
	private static void createFFDeleteRequests(Configuration activitiesConf,
			JavaPairRDD<ImmutableBytesWritable, Result> activitiesRDD, JavaSparkContext context, String institution,
			long hours, String outputPath) {
		
		// Spark job's accumulators
		Accumulator<Integer> darkRecords = context.accumulator(0, "DarkRecords");
		// The driver's transaction id, captured by the request function so that every executor
		// writes this one and not one of its own class loading.
		final String transactionId = RemoveDarkBibs.transactionId;
		
		// Filter dark records from activities table  
		JavaPairRDD<String, DoneData> buildRows = activitiesRDD
				.mapToPair(new PairFunction<Tuple2<ImmutableBytesWritable, Result>, String, DoneData>() {
					private static final long serialVersionUID = 1L;

					@Override
					public Tuple2<String, DoneData> call(Tuple2<ImmutableBytesWritable, Result> tuple) throws Exception {
						Result result = tuple._2();
						// Rows with no DoneData get an empty key. They are removed by the next
						// filter.
						String recordId = "";
						DoneData doneData = DoneDataUtils.getDoneDataFromResult(result);
						if (doneData != null) {
							recordId = doneData.getRecordId();
						}
						return new Tuple2<String, DoneData>(recordId, doneData);
					}
				}).filter(new Function<Tuple2<String, DoneData>, Boolean>() {
					private static final long serialVersionUID = 1L;

					@Override
					public Boolean call(Tuple2<String, DoneData> v1) throws Exception {
						// Keeps only rows whose record id, up to the first underscore, matches the
						// institution, ignoring case. For example, "abc_123" matches "ABC". Rows
						// without DoneData are dropped here, so the empty key set above never
						// reaches the reduce.
						if (v1._2 != null
								&& v1._2.getRecordId().split("_")[0].equalsIgnoreCase(institution)) {
							return true;
						}
						return false;
					}
				}).reduceByKey((DoneData v1, DoneData v2) -> {
					// If dark feedback is present, return dark feedback, else merge
					if (v1.getActivitySource().equals(ActivitiesSource.REMOVE_DARK_BIB_FEEDBACK)) {
						// A feedback entry for a key always wins over any other entry, whatever
						// order the reduce sees them in. This lets the next filter drop records
						// that an earlier run already handled.
						return v1;
					} else if (v2.getActivitySource().equals(ActivitiesSource.REMOVE_DARK_BIB_FEEDBACK)) {
						return v2;
					} else {
						return DoneDataUtils.merge(v1, v2);
					}
				}).filter(new Function<Tuple2<String, DoneData>, Boolean>() {
					private static final long serialVersionUID = 1L;

					@Override
					public Boolean call(Tuple2<String, DoneData> tuple) throws Exception {
						// Finds all records marked dark for more than configured number of hours
						DoneData doneData = tuple._2;
						// Record is already deleted. 
						if(doneData.getActivitySource() == ActivitiesSource.REMOVE_DARK_BIB_FEEDBACK) {
							LOG.debug("Found DARK record that has already been removed: " + doneData.getRecordId());
							return false;
						}
						long currentTime = new Date().getTime();
						// The age rule, for example: 24 hours gives 24 * 3600 * 1000 = 86,400,000
						// ms. A record qualifies once its timestamp plus that span is at or before
						// the current time, so a record exactly at the limit is selected. The
						// current time is read separately for each record.
						long timerMilliSeconds = hours * 3600L * 1000L;
						boolean timeElapsed = doneData.getTimestamp() + timerMilliSeconds <= currentTime;
						boolean isDark = doneData.getRecordStatus() == ActivitiesRecordStatus.DARK;
						boolean pass = isDark && timeElapsed;
						
						if(isDark && !pass) {
							LOG.debug("NOT selecting DARK record: " + tuple._1);
						}
						return pass;
					}
				});
		// We'll need buildRows RDD later
		buildRows.cache();

		// Calculate dark records
		darkRecords.add((int) buildRows.count());

		// Generate DELETE requests
		JavaRDD<String> genFFDeleteRequestFilesRDD = buildRows.map(new Function<Tuple2<String, DoneData>, String>() {
			private static final long serialVersionUID = 1L;
			
			@Override
			public String call(Tuple2<String, DoneData> tuple) throws Exception {
				DoneData dd = tuple._2;
				String result = SRW_TEMPLATE;
				result = StringUtils.replace(result, "$RECORDID$", dd.getOclcNumber());
				result = StringUtils.replace(result, "$OPERATION$", "delete");
				result = StringUtils.replace(result, "$PROCESSID$", appName);
				result = StringUtils.replace(result, "$TRANSACTIONID$", transactionId);
				String bibRecord = dd.getLoadedRecord();
				// When the loaded record is blank, the $CDFRECORD$ placeholder stays in the
				// request as it is.
				if (StringUtils.isNotBlank(bibRecord)) {
					result = StringUtils.replace(result, "$CDFRECORD$", bibRecord!=null?bibRecord:"");
				}
				result = XMLHelper.removeWhiteSpaces(result);
				// Each output line is the record id, a tab, and then the request.
				return dd.getRecordId() + "\t" + result;
			}
		});

		// The requests are saved before any feedback is written. If the save throws, the
		// Activities table is left unchanged for this run.
		genFFDeleteRequestFilesRDD.saveAsTextFile(outputPath);
		LOG.info("FF Delete requests generated successfully");
		
		// Now add feedback entries to activities table and exit
		updateActivitiesTable(activitiesConf, buildRows);
	}

	/**
	 * 
	 * Adds feedback entries to activities for successfully generated delete requests
	 *  
	 * @param activitiesConf
	 * @param buildRows
	 */
	private static void updateActivitiesTable(Configuration activitiesConf, JavaPairRDD<String, DoneData> buildRows) {
		// Mark activities rows with REMOVE_DARK_BIB_FEEDBACK
		JavaPairRDD<ImmutableBytesWritable, Put> hbaseIngestFeedbackRDD = buildRows
				.mapToPair(new PairFunction<Tuple2<String, DoneData>, ImmutableBytesWritable, Put>() {
					private static final long serialVersionUID = 1L;

					@Override
					public Tuple2<ImmutableBytesWritable, Put> call(Tuple2<String, DoneData> tuple) throws Exception {
						DoneData dd = tuple._2;
						Map<ActivitiesColumns, String> ingestPutMap = new HashMap<ActivitiesColumns, String>();
						ingestPutMap.put(ActivitiesColumns.FILENAME, dd.getFileName());
						ingestPutMap.put(ActivitiesColumns.DATA_TYPE, "bib");
						// Writes one feedback entry per selected record, keyed by its record id
						// and stamped with the current time. Later runs use it to skip the record.
						Put ingestPut = ActivitiesPutBuilder.getPutFromMap(dd.getRecordId(),
								Long.toString(new Date().getTime()), "ingest", ActivitiesSource.REMOVE_DARK_BIB_FEEDBACK.getValue(),
								ingestPutMap);
						return new Tuple2<ImmutableBytesWritable, Put>(new ImmutableBytesWritable(ingestPut.getRow()),
								ingestPut);
					}
				});

		hbaseIngestFeedbackRDD.saveAsNewAPIHadoopDataset(activitiesConf);
		LOG.info("Saved new activities feedback entries successfully into activities table");
	}
	
}
