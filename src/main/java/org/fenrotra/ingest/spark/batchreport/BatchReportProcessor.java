package org.fenrotra.ingest.spark.batchreport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input parameters
 * 	1. pathToFile = Name of the file containing all the spreadsheets in this run
 * 	2. outputPath = Path of output directory
 * 	3. currentTime = Current system time
 * 
 */
public class BatchReportProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(BatchReportProcessor.class);
	public static final String TIME_ZONE = "America/New_York";

	/**
	 * Main method which is run by Spark
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		Job job = null;
		Configuration activitiesConf = null;
		String pathToFile = args[0];    // Done file path
		String outputPath = args[1];    // Output directory path
		// Appending "000" multiplies the value by 1000, e.g. "1500" becomes "1500000"; both report
		// passes use this string unchanged.
		String currentTimestamp = args[2] + "000";

		// Read in the file containing the list of spreadsheets to process
		List<String> doneFiles = new ArrayList<String>();
		// If reading fails, the error is logged and ends the job, so no report is made from part
		// of the list.
		try {
			Path pt = new Path(pathToFile);
			FileSystem fs = FileSystem.get(new Configuration());
			try (BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(pt)))) {
				String line = br.readLine();
				while (line != null) {
					LOG.info("Files DONE: " + line);
					// Blank lines are skipped and the rest are trimmed, because entries are matched
					// exactly against done-data file names.
					if (StringUtils.isNotBlank(line)) {
						doneFiles.add(line.trim());
					}
					line = br.readLine();
				}
			}
		} catch (Exception err) {
			LOG.error("Unable to read file", err);
			throw err;
		}

		// If the file was empty, exit
		if (doneFiles.size() < 1) {
			// With no files listed the job exits with status 0 before Spark starts.
			System.exit(0);
		}

		// Set up the job
		SparkConf sparkConf = new SparkConf().setAppName("ReportProcessor");
		activitiesConf = HBaseConfiguration.create();
		activitiesConf.set(TableInputFormat.INPUT_TABLE, "Activities");

		job = Job.getInstance(activitiesConf);
		job.setOutputFormatClass(TableOutputFormat.class);
		job.getConfiguration().set(TableOutputFormat.OUTPUT_TABLE, "Activities");
		// Activities is both scanned and written; the job's configuration adds the output format
		// that the LHR pass's HBase save needs.
		activitiesConf = job.getConfiguration();

		// The BIB pass runs before the LHR pass, and both read the same uncached Activities RDD.
		try (JavaSparkContext context = new JavaSparkContext(sparkConf)) {
			// Read in all the rows from the Activities table using the activitiesConfig
			JavaPairRDD<ImmutableBytesWritable, Result> activitiesRDD = context.newAPIHadoopRDD(activitiesConf,
					TableInputFormat.class, ImmutableBytesWritable.class, Result.class);

			// Generate the bib reports for the batch
			BatchBIBReportProcessor.genBIBReport(activitiesRDD, activitiesConf, context, doneFiles, outputPath, currentTimestamp);

			// Create Batch Stats and Feedback for the batch for LHR
			BatchLHRReportProcessor.genLHRReport(activitiesRDD, activitiesConf, context, doneFiles, outputPath, currentTimestamp);
		}
	}
}
