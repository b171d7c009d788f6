/*
 * Produces LHR feedback and batch stats from a scan of Activities. Each row that LHRDoneDataUtils
 * accepts for the doneFiles list is keyed in one of two ways: ingest rows by record id, and other
 * rows by record id plus an underscore and the timestamp. That cached keyed set feeds two paths.
 * Ingest rows are collapsed to one entry per record, then saved both as JSON feedback lines and as
 * HBase Puts marking the record unresolved. Other rows are narrowed to the latest timestamp per
 * record, and only those rows' batch-stat documents are saved as text under the lhr directory.
 */
package org.fenrotra.ingest.spark.batchreport;

import com.google.common.base.Optional;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.fenrotra.ingest.tableinfo.ActivitiesColumns;
import org.fenrotra.ingest.tableinfo.ActivitiesRecordStatus;
import org.fenrotra.ingest.tableinfo.ActivitiesSource;
import org.fenrotra.ingest.util.ActivitiesPutBuilder;
import org.fenrotra.ingest.util.LHRDoneData;
import org.fenrotra.ingest.util.LHRDoneDataUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class BatchLHRReportProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(BatchLHRReportProcessor.class);
	/**
	 * JSON property name that carries the record id in each feedback line.
	 */
	private static final String RECORD_ID = "record_id";

	/**
	 * Generate the LHR reports for the batch
	 * 
	 * @param activitiesRDD
	 * @param activitiesConf
	 * @param context
	 * @param doneFiles
	 * @param outputPath
	 * @param currentTimestamp
	 */
	public static void genLHRReport(JavaPairRDD<ImmutableBytesWritable, Result> activitiesRDD, Configuration activitiesConf,
			JavaSparkContext context, final List<String> doneFiles, String outputPath, final String currentTimestamp) {
		String lhrOutputPath = outputPath + "/lhr/";

		// Query Activities for lhrDoneData rows
		JavaPairRDD<String, LHRDoneData> foundRowsRDD = activitiesRDD
				.mapToPair(new PairFunction<Tuple2<ImmutableBytesWritable, Result>, String, LHRDoneData>() {
					private static final long serialVersionUID = 1L;

					@Override
					public Tuple2<String, LHRDoneData> call(Tuple2<ImmutableBytesWritable, Result> tuple) throws Exception {
						Result result = tuple._2();
						// A null result means the row does not belong to the listed files; its key
						// stays null and the filter below drops it.
						LHRDoneData lhrDoneData = LHRDoneDataUtils.getLHRDoneDataFromResult(result, doneFiles);
						String key = null;
						if (lhrDoneData != null) {
							// Ingest rows for the same record share one key and are grouped later;
							// other rows stay distinct per timestamp, e.g. record rec_1 at 1500
							// becomes rec_1_1500.
							if (lhrDoneData.getLhrType() == LHRDoneData.LHRRowType.INGEST) {
								key = lhrDoneData.getRecordId();
							} else {
								key = lhrDoneData.getRecordId() + "_" + lhrDoneData.getTimestamp();
							}
						}
						return new Tuple2<String, LHRDoneData>(key, lhrDoneData);
					}
				}).filter(new Function<Tuple2<String, LHRDoneData>, Boolean>() {
					private static final long serialVersionUID = 1L;

					@Override
					public Boolean call(Tuple2<String, LHRDoneData> v1) throws Exception {
						return (v1._1 != null);
					}
				});
		// foundRowsRDD feeds the ingest path and the batch-stats path through separate actions;
		// caching avoids rescanning HBase and rebuilding LHRDoneData for each action.
		foundRowsRDD.cache();

		// Group the ingest entries per record and pick one among them. If one of them is LIGHT, set the output
		// as LIGHT.
		JavaRDD<LHRDoneData> groupedEntriesRDD = foundRowsRDD.filter(new Function<Tuple2<String,LHRDoneData>, Boolean>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Boolean call(Tuple2<String, LHRDoneData> v1) throws Exception {
				return (v1._2.getLhrType() == LHRDoneData.LHRRowType.INGEST);
			}
		}).groupByKey().map(new Function<Tuple2<String, Iterable<LHRDoneData>>, LHRDoneData>() {
			private static final long serialVersionUID = 1L;

			@Override
			public LHRDoneData call(Tuple2<String, Iterable<LHRDoneData>> tuple) throws Exception {
				Iterator<LHRDoneData> it = tuple._2().iterator();
				String ingestKey = null;
				// GRAY is the default, and one LIGHT entry is enough to switch it; for example,
				// GRAY, LIGHT, GRAY gives LIGHT.
				ActivitiesRecordStatus recordStatus = ActivitiesRecordStatus.GRAY;
				while (it.hasNext()) {
					LHRDoneData lhrDoneData = it.next();
					if (StringUtils.isBlank(ingestKey)) {
						ingestKey = lhrDoneData.getRecordId();
					}
					if (lhrDoneData.getRecordStatus() == ActivitiesRecordStatus.LIGHT) {
						recordStatus = ActivitiesRecordStatus.LIGHT;
					}
				}
				// The returned object carries only record id and status, which is all the JSON and
				// Put stages below read.
				LHRDoneData lhrDoneData = new LHRDoneData();
				lhrDoneData.setRecordId(ingestKey);
				lhrDoneData.setRecordStatus(recordStatus);

				return lhrDoneData;
			}
		});

		// Create the JSON feedback output
		JavaRDD<String> esOutput = groupedEntriesRDD.map(new Function<LHRDoneData, String>() {
			private static final long serialVersionUID = 1L;

			@Override
			public String call(LHRDoneData lhrDoneData) throws Exception {
				// Each record becomes one compact line such as
				// {"record_id":"rec_1","feedback":{"unresolved":1}}.
				JsonObject ret = new JsonObject();
				ret.addProperty(RECORD_ID, lhrDoneData.getRecordId());
				JsonObject feedback = new JsonObject();
				feedback.addProperty("unresolved", 1);
				ret.add("feedback", feedback);
				return ret.toString();
			}
		});
		// This is the first action on the ingest path; like any saveAsTextFile, it fails if the
		// target directory already exists.
		esOutput.saveAsTextFile(lhrOutputPath + "/esOutput/");

		// Mark the grouped records as unresolved
		JavaPairRDD<ImmutableBytesWritable, Put> hbaseRDD = groupedEntriesRDD
				.mapToPair(new PairFunction<LHRDoneData, ImmutableBytesWritable, Put>() {
					private static final long serialVersionUID = 1L;

					@Override
					public Tuple2<ImmutableBytesWritable, Put> call(LHRDoneData lhrDoneData) throws Exception {
						// Write out the PUT
						Map<ActivitiesColumns, String> putMap = new HashMap<ActivitiesColumns, String>();
						putMap.put(ActivitiesColumns.DATA_TYPE, "lhr");
						putMap.put(ActivitiesColumns.IS_UNRESOLVED, "true");
						// The record id, currentTimestamp, "ingest" and the LHR_FEEDBACK source
						// are handed to ActivitiesPutBuilder, which builds the row key and
						// columns.
						Put put = ActivitiesPutBuilder.getPutFromMap(lhrDoneData.getRecordId(), currentTimestamp, "ingest",
								ActivitiesSource.LHR_FEEDBACK.getValue(), putMap);
						// The pair key is taken from the Put's own row so the output format writes
						// to that row.
						return new Tuple2<ImmutableBytesWritable, Put>(new ImmutableBytesWritable(put.getRow()), put);
					}
				});

		// Write out the output to the hbase table
		hbaseRDD.saveAsNewAPIHadoopDataset(activitiesConf);

		// These rows keep their record_timestamp keys, and the join below matches on those keys.
		JavaPairRDD<String, LHRDoneData> batchStatsRDD = foundRowsRDD.filter(new Function<Tuple2<String, LHRDoneData>, Boolean>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Boolean call(Tuple2<String, LHRDoneData> v1) throws Exception {
				return (v1._2.getLhrType() != LHRDoneData.LHRRowType.INGEST);
			}
		});

		// Per record, keep only the key with the latest timestamp
		JavaPairRDD<String, String> keysToReturnRDD = batchStatsRDD.filter(new Function<Tuple2<String, LHRDoneData>, Boolean>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Boolean call(Tuple2<String, LHRDoneData> v1) throws Exception {
				return (v1._2.getLhrType() != LHRDoneData.LHRRowType.INGEST);
			}
		}).groupByKey().mapToPair(new PairFunction<Tuple2<String, Iterable<LHRDoneData>>, String, String>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Tuple2<String, String> call(Tuple2<String, Iterable<LHRDoneData>> tuple) throws Exception {
				// Splits on the last underscore, so "rec_1_1500" gives "rec_1" and "1500".
				String key = StringUtils.substringBeforeLast(tuple._1, "_");
				String timestamp = StringUtils.substringAfterLast(tuple._1, "_");
				return new Tuple2<String, String>(key, timestamp);
			}
		}).groupByKey().mapToPair(new PairFunction<Tuple2<String, Iterable<String>>, String, String>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Tuple2<String, String> call(Tuple2<String, Iterable<String>> tuple) throws Exception {
				// Timestamps that do not parse count as 0; if none parse, the rebuilt key ends in
				// _0 and matches no stored row.
				Long timestamp = 0L;
				Iterator<String> it = tuple._2().iterator();
				while (it.hasNext()) {
					long ts = 0;
					try {
						ts = Long.parseLong(it.next());
					} catch (NumberFormatException err) {
					}
					if (ts > timestamp) {
						timestamp = ts;
					}
				}
				// The largest timestamp wins; e.g. rec_1 with 1500 and 1700 gives rec_1_1700, the
				// only key that joins to a stored row.
				String key = tuple._1 + "_" + (Long.toString(timestamp));

				// Only the presence of the key matters in the join; the value is just a marker.
				return new Tuple2<String, String>(key, "USE-IT");
			}
		});

		// Now join keys to return batchStatsXml to save
		JavaPairRDD<String, Tuple2<Optional<String>, LHRDoneData>> joinRDD = keysToReturnRDD.rightOuterJoin(batchStatsRDD);
		JavaRDD<String> writeOutput = joinRDD
				.map(new Function<Tuple2<String, Tuple2<Optional<String>, LHRDoneData>>, String>() {
					private static final long serialVersionUID = 1L;

					@Override
					public String call(Tuple2<String, Tuple2<Optional<String>, LHRDoneData>> tuple) throws Exception {
						// Rows without a match map to null and are removed by the next filter, so
						// only one batch-stat document per record is saved.
						return tuple._2._1.isPresent() ? tuple._2._2.getBatchStatDocument() : null;
					}
				}).filter(new Function<String, Boolean>() {
					private static final long serialVersionUID = 1L;

					@Override
					public Boolean call(String v1) throws Exception {
						return (v1 != null);
					}
				});
		// Now save the batch stats
		writeOutput.saveAsTextFile(lhrOutputPath + "/batchStats/");
	}
}
