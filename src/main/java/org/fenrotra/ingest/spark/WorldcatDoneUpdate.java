/*
 * Reads text split on "<CDFRec>", marks each CDF record as done through WorldcatDoneUpdateUtils,
 * and sorts the results into update requests and failed entries. Each input record yields SRW
 * update requests, raw bad entries, or a pair of empty strings that both filters drop. Strings
 * starting with "<ns2:updateRequest" go to the output path, other non-empty strings go to its
 * _failedRecords subdirectory, and the success and failure counts are then written as a report.
 */
package org.fenrotra.ingest.spark;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.Accumulator;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.fenrotra.ingest.util.WorldcatDoneUpdateUtils;

public class WorldcatDoneUpdate {

    public static void main(String[] args) throws Exception {

        // Three positional arguments are required: input path, output path and a date string
        // passed to the done update.
        String darkBibOrLbdPath = args[0];
        String outputPath = args[1];
        String dateString = args[2];
        // Only a fourth argument equal to "true", in any case, turns on LBD mode; any other value,
        // or no fourth argument, means false.
        Boolean doLbd = Boolean.parseBoolean(args.length >= 4 ? args[3] : "false");

        SparkConf sc = new SparkConf().setAppName(doLbd ? "DarkLbdUpdater" : "DarkBibUpdater");
        SparkContext sparky = new SparkContext(sc);

        Configuration hadoopConfig = sparky.hadoopConfiguration();

        // Makes textFile split the input at each "<CDFRec>" instead of at line breaks, so one
        // element is the text between two markers without the marker; it is set on the context's
        // Hadoop configuration before textFile reads.
        hadoopConfig.set("textinputformat.record.delimiter", "<CDFRec>");

        try ( JavaSparkContext spark = new JavaSparkContext(sparky); ) {

            JavaRDD<String> inputRDD = spark.textFile(darkBibOrLbdPath);

            final Accumulator<Integer> SuccessRecordCount = spark.accumulator(0, "SuccessRecordCount");
            final Accumulator<Integer> FailedRecordCount = spark.accumulator(0, "FailedRecordCount");

            // Update Admin Date Done
            JavaRDD<String> writeRDD = inputRDD.flatMap(new FlatMapFunction<String, String>() {

                private static final long serialVersionUID = 1L;

                @Override
                public Iterable<String> call(String s) throws Exception {

                    // The two empty strings pass neither filter, so empty input is dropped without
                    // being counted.
                    if ( s == null || s.isEmpty() )
                        return Arrays.asList("", "");

                    String doc = WorldcatDoneUpdateUtils.updateAdminToDone(WorldcatDoneUpdateUtils.removeCDFInvalidCharacter(s), doLbd,
                            dateString);
                    if ( doc == null || doc.isEmpty() )
                        return Arrays.asList("", "");
                    else if ( WorldcatDoneUpdateUtils.isRecordStartsWithBadRecord(doc) ) {
                        List<String> record = WorldcatDoneUpdateUtils.listOfBadRecords(doc);
                        // Record starts with a bad record: the entries are returned as they are
                        FailedRecordCount.add(record.size() - 1);
                        return record;
                    } else if ( WorldcatDoneUpdateUtils.isRecordContainsBadRecord(doc) ) {
                        List<String> record = WorldcatDoneUpdateUtils.listOfRecords(doc);
                        // The first entry is the good record, the remaining entries are bad records
                        String finalDoc = WorldcatDoneUpdateUtils.wrapCDFinSRW(record.get(0), dateString);
                        record.remove(0);
                        FailedRecordCount.add(record.size());
                        record.add(finalDoc);
                        SuccessRecordCount.add(1);
                        return record;
                    } else {
                        SuccessRecordCount.add(1);
                        return Arrays.asList(WorldcatDoneUpdateUtils.wrapCDFinSRW(doc, dateString));
                    }
                }
            });

            JavaRDD<String> writeRDDsuccess = writeRDD.filter(new Function<String, Boolean>() {

                private static final long serialVersionUID = 1L;

                @Override
                public Boolean call(String s) throws Exception {

                    // Keeps the update requests, recognized by their leading tag.
                    if ( s.startsWith("<ns2:updateRequest") && s != null && !s.isEmpty() )
                        return true;
                    else
                        return false;
                }
            });

            JavaRDD<String> writeRDDfailed = writeRDD.filter(new Function<String, Boolean>() {

                private static final long serialVersionUID = 1L;

                @Override
                public Boolean call(String s) throws Exception {

                    // Keeps every other non-empty string, i.e. the bad entries.
                    if ( !s.startsWith("<ns2:updateRequest") && s != null && !s.isEmpty() )
                        return true;
                    else
                        return false;
                }
            });

            writeRDDsuccess.saveAsTextFile(outputPath);
            // The underscore prefix makes Hadoop's FileInputFormat treat this directory as hidden
            // when outputPath is later read as input.
            writeRDDfailed.saveAsTextFile(outputPath + "/" + "_failedRecords");

            List<Accumulator<Integer>> accumulatorList = Arrays.asList(SuccessRecordCount, FailedRecordCount);
            // The counts are read only after both saves, since accumulator values are filled in by
            // the actions that run the flatMap.
            WorldcatDoneUpdateUtils.writeCountReport(accumulatorList, outputPath);
        }

    }

}
