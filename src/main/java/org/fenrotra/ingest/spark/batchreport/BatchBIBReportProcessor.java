/*
 * Builds per-file bib reports from a full scan of the Activities table. Each scanned row becomes a
 * DoneData keyed by record id, and rows for the same record are merged. Only records whose file
 * name is in doneFiles are kept, and they are then grouped by file name. For each file group, one
 * Spark task writes that file's xref, billing and batch-stats output and marks dark records
 * unresolved through its own HBase table handle. The task also feeds accumulators, which are read
 * on the driver after the save action to write the job count report.
 */
package org.fenrotra.ingest.spark.batchreport;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
import org.fenrotra.ingest.batchloadstats.BatchLoadStats;
import org.fenrotra.ingest.spark.billing.BillingCode;
import org.fenrotra.ingest.spark.billing.BillingUtils;
import org.fenrotra.ingest.util.CustomCountHashMap;
import org.fenrotra.ingest.util.batchreport.BatchFileWriter;
import org.fenrotra.ingest.util.batchreport.BatchLoadStatsUtils;
import org.fenrotra.ingest.util.batchreport.BatchReportOutput;
import org.fenrotra.ingest.util.batchreport.DoneData;
import org.fenrotra.ingest.util.batchreport.DoneDataUtils;
import org.fenrotra.ingest.util.batchreport.ReportGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class BatchBIBReportProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(BatchBIBReportProcessor.class);

	/**
	 * Generate the batch bib reports
	 * 
	 * @param activitiesRDD
	 * @param activitiesConf
	 * @param context
	 * @param doneFiles
	 * @param outputPath
	 * @param currentTimestamp
	 */
	public static void genBIBReport(final JavaPairRDD<ImmutableBytesWritable, Result> activitiesRDD, Configuration activitiesConf,
			JavaSparkContext context, final List<String> doneFiles, String outputPath, String currentTimestamp) {
		// Accumulators are added to inside executor tasks and read on the driver only after an
		// action has run.
		final Accumulator<Integer> scanRecordsFound = context.accumulator(0, "ScanRecordsFound");
		final Accumulator<Integer> filesFound = context.accumulator(0, "FilesFound");
		final Accumulator<Integer> lightRecords = context.accumulator(0, "LightRecords");
		final Accumulator<Integer> darkRecords = context.accumulator(0, "DarkRecords");
		final Accumulator<Integer> batchStats = context.accumulator(0, "BatchStats");

		// Query Activities for done rows
		JavaPairRDD<String, DoneData> buildRows = activitiesRDD
				.mapToPair(new PairFunction<Tuple2<ImmutableBytesWritable, Result>, String, DoneData>() {
					private static final long serialVersionUID = 1L;

					@Override
					public Tuple2<String, DoneData> call(Tuple2<ImmutableBytesWritable, Result> tuple) throws Exception {
						Result result = tuple._2();
						String recordId = "";

						// Rows that DoneDataUtils cannot turn into a DoneData give null here and
						// keep an empty record id; the next filter drops them.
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
						return (v1._2 != null);
					}
				}).reduceByKey(new Function2<DoneData, DoneData, DoneData>() {
					private static final long serialVersionUID = 1L;

					@Override
					public DoneData call(DoneData v1, DoneData v2) throws Exception {
						// Every DoneData that shares a record id is folded pairwise into one, so
						// each record reaches the doneFiles filter once.
						return DoneDataUtils.merge(v1, v2);
					}
				}).filter(new Function<Tuple2<String, DoneData>, Boolean>() {
					private static final long serialVersionUID = 1L;

					@Override
					public Boolean call(Tuple2<String, DoneData> tuple) throws Exception {
						// This runs after the merge, so the file name it tests is the merged
						// record's file name; records from files not listed in doneFiles are
						// dropped.
						return (doneFiles.contains(tuple._2.getFileName()));
					}
				});
		// count() is an action, so it runs the scan, merge and filter here; buildRows is not
		// cached, and the later stages run that lineage again.
		scanRecordsFound.add((int) buildRows.count());

		// Group by filename
		JavaPairRDD<String, Iterable<DoneData>> groupFilesRDD = buildRows
				.mapToPair(new PairFunction<Tuple2<String, DoneData>, String, DoneData>() {
					private static final long serialVersionUID = 1L;

					@Override
					public Tuple2<String, DoneData> call(Tuple2<String, DoneData> tuple) throws Exception {
						return new Tuple2<String, DoneData>(tuple._2.getFileName(), tuple._2);
					}
				}).groupByKey();
		// This counts distinct file names, one per report group.
		filesFound.add((int) groupFilesRDD.count());

		// Per filename, generate the reports
		JavaRDD<DoneData> genFilesRDD = groupFilesRDD.map(new Function<Tuple2<String, Iterable<DoneData>>, DoneData>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DoneData call(Tuple2<String, Iterable<DoneData>> tuple) throws Exception {
				Iterator<DoneData> it = tuple._2.iterator();
				BatchReportOutput batchReportOutput = null;
				BatchLoadStats batchLoadStatsTotal = new BatchLoadStats();
				CustomCountHashMap ownRecordReturnCounts = new CustomCountHashMap();

				// Each file group opens its own HBase connection inside the task, built from the
				// executor's HBaseConfiguration rather than activitiesConf; the table handle is
				// what setDarkRecordsUnResolved writes through.
				Connection connection = ConnectionFactory.createConnection(HBaseConfiguration.create());
				Table table = connection.getTable(TableName.valueOf("Activities"));

				try {
					while (it.hasNext()) {
						DoneData doneData = it.next();

						// The output target is created from the first DoneData in the group, so
						// every record in the group writes under that record's formatted file
						// name.
						if (batchReportOutput == null) {
							String fileName = DoneDataUtils.getNewFormattedFileName(doneData);
							batchReportOutput = new BatchReportOutput(outputPath, fileName);
						}

						BatchLoadStats bls = null;
						// With no batch-stats XML, bls stays null and is passed as null to all of
						// the ReportGenerator calls below.
						if (StringUtils.isNotBlank(doneData.getBatchStatsXml())) {
							bls = BatchLoadStatsUtils.buildBatchLoadStats(doneData.getBatchStatsXml());
						}

						// Write out the xref files for each file
						ReportGenerator.writeXrefFiles(batchReportOutput, doneData, bls);

						// Write out the Own-Record-Return billing entry
						ReportGenerator.writeOwnRecordReturn(doneData, batchReportOutput, bls, ownRecordReturnCounts);

						// Build up the batch load stats
						ReportGenerator.buildBatchStats(batchLoadStatsTotal, batchReportOutput, doneData, bls);

						// Mark the dark records as unresolved
						ReportGenerator.setDarkRecordsUnResolved(doneData, currentTimestamp, table);
					}
				} finally {
					if (table != null) {
						table.close();
						connection.close();
						LOG.info("Table Closed");
					}
				}

				// batchReportOutput is null only if the group yielded no records; in that case
				// nothing is written and no counts are added.
				if (batchReportOutput != null) {
					// Write out Own-Record-Return to the billing files
					for (String institution : ownRecordReturnCounts.keySet()) {
						// One billing entry is written per institution, using the count that
						// writeOwnRecordReturn accumulated across the whole file, not per record.
						batchReportOutput.write(BatchReportOutput.Writer.BILLING, BillingUtils.getBillingXml(currentTimestamp, institution,
								BillingCode.OWN_RECORD_RETURN.getCode(), ownRecordReturnCounts.get(institution)));
					}

					// Write the out the total batchStats
					batchLoadStatsTotal.setDeselected(batchLoadStatsTotal.getDeselected() + batchLoadStatsTotal.getExcludedFields());
					batchReportOutput.write(BatchReportOutput.Writer.BATCH_STATS,
							BatchLoadStatsUtils.getBatchLoadStatsXml(batchLoadStatsTotal));

					ReportGenerator.createCounterOutput(batchReportOutput);
					// The writer counts are read after createCounterOutput and before the writers
					// are closed, then summed across all file groups.
					darkRecords.add((int) batchReportOutput.getBatchWriterMap().get(BatchReportOutput.Writer.DARK_XREF).getCount());
					lightRecords.add((int) batchReportOutput.getBatchWriterMap().get(BatchReportOutput.Writer.LIGHT_XREF).getCount());
					batchStats.add((int) batchReportOutput.getBatchWriterMap().get(BatchReportOutput.Writer.BATCH_STATS).getCount());

					// Close all the open output streams
					batchReportOutput.closeWriters();

					// The map is used only for its side effects, so the value it returns is
					// discarded.
					return null;
				}

				return null;
			}
		}).filter(new Function<DoneData, Boolean>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Boolean call(DoneData v1) throws Exception {
				// Every element is dropped, so the text output holds no records, but
				// saveAsTextFile still has to run the map to produce it.
				return false;
			}
		});

		// Trigger the report generation; the saved output is always empty
		genFilesRDD.saveAsTextFile(outputPath + "/dummyFiles");

		// Write out the record counts report
		List<Accumulator<Integer>> accumulatorList = Arrays.asList(scanRecordsFound, filesFound, null, lightRecords, darkRecords, batchStats);
		// This runs on the driver after saveAsTextFile has completed, so the accumulators include
		// the per-file counts added by the tasks.
		ReportGenerator.writeJobCountReport(accumulatorList, outputPath);
	}
}
