/*
 * Selects dark bibs from the HBase Worldcat table for one institution and writes two text outputs
 * from them with Spark. main parses the command line, then builds the dark-bib RDD once and caches
 * it, because both outputs read it. createFFDeleteRequests wraps each record in an SRW delete
 * request under the output path. createBillingStats counts the holdings of those records per key,
 * joins the counts with the inst number to symbol pairs scanned from the Institution table, and
 * writes one billing XML line per match under the billing subdirectory. The delete output is
 * written first, since it creates the directory that the billing output then goes into.
 */
package org.fenrotra.ingest.spark;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.Accumulator;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.fenrotra.ingest.spark.billing.BillingCode;
import org.fenrotra.ingest.spark.billing.BillingUtils;
import org.fenrotra.ingest.util.ActivitiesValues;
import org.fenrotra.ingest.util.ResultUtils;
import org.fenrotra.ingest.util.WorldcatDoneUpdateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * This class will output an FF delete file with all dark bibs belonging to the indicated Institution symbol,
 * along with billing statistics for the affected holdings.
 * Dark bibs are bibs marked done at least the given number of hours ago.
 */
public class RemoveDarkBibsWC {

    private static final Logger LOG = LoggerFactory.getLogger(RemoveDarkBibsWC.class);
    /**
     * SRW update request with five $NAME$ placeholders, filled in createFFDeleteRequests by plain
     * text replacement; the CDF record goes into recordData as raw XML, and the template's own
     * line breaks stay in the output, so one request spans several lines of the text file.
     */
    private final static String SRW_TEMPLATE = "<ns2:updateRequest xmlns:ns2=\"http://www.loc.gov/zing/srw/update/\" xmlns:srw=\"http://www.loc.gov/zing/srw/\">\n"
            + "      <srw:version>2.0</srw:version>\n"
            + "      <ns2:operation>info:srw/operation/1/$OPERATION$</ns2:operation>\n"
            + "      <ns2:recordIdentifier>$RECORDID$</ns2:recordIdentifier>\n"
            + "      <srw:record>\n"
            + "        <srw:recordSchema>info:oclc/schema/1/CDFXML</srw:recordSchema>\n"
            + "        <srw:recordPacking>xml</srw:recordPacking>\n"
            + "        <srw:recordData>$CDFRECORD$</srw:recordData>\n"
            + "      </srw:record>\n"
            + "      <srw:extraRequestData>\n"
            + "          <EventInfo>\n"
            + "             <ProcessId>$PROCESSID$</ProcessId>\n"
            + "            <TransactionId>$TRANSACTIONID$</TransactionId>\n"
            + "          </EventInfo>\n"
            + "    </srw:extraRequestData>\n"
            + "   </ns2:updateRequest>";
    /**
     * Serves as the Spark application name, as the ProcessId of every delete request and as the
     * prefix of the transaction id.
     */
    private static final String appName = "RemoveDarkBibs";
    /**
     * Computed once when the class loads in a JVM, as the app name, a dash and the current time in
     * milliseconds since the epoch.
     */
    private static final String transactionId = appName + "-" + new Date().getTime();

    public static void main(String[] args) throws Exception {

        String institutionSymbol = null;
        String outputPath = null;
        int numberHours = 0;

        CommandLine cmdline = null;
        try {
            // On a parse error the usage is printed and the process exits, so cmdline is never
            // null past this try.
            cmdline = new PosixParser().parse(getOptions(), args);
        } catch (ParseException e) {
            LOG.error(e.getMessage());
            printOptionsAndExit();
        }

        for (Option option : cmdline.getOptions()) {
            // Option ids are the first characters of the short names defined in getOptions, so the
            // cases match -s, -o, -n and -h.
            switch (option.getId()) {
            case 's':
                institutionSymbol = option.getValue();
                break;
            case 'o':
                outputPath = option.getValue();
                break;
            case 'n':
                String numberHoursString = option.getValue();
                try {
                    // A value that is not an integer ends the run with the usage and exit status
                    // 1.
                    numberHours = Integer.parseInt(numberHoursString);
                } catch ( NumberFormatException e ) {
                    printOptionsAndExit();
                }
                break;
            case 'h':
                // Help prints the usage and exits with status 0 rather than the error status 1
                // used everywhere else.
                printOptionsAndExit(0);
                break;
            default:
                printOptionsAndExit("Internal error: unhandled option '" + (char) option.getId() + "' found");
            }
        }

        // Zero doubles as the "not given" marker, so an explicit -n 0 is rejected as well.
        if ( numberHours == 0 ) {
            printOptionsAndExit("Internal error: option --number not found");
        }
        // isBlank also treats an empty or whitespace-only path as missing.
        if ( StringUtils.isBlank(outputPath) ) {
            printOptionsAndExit("Internal error: option --output not found");
        }

        LOG.info("Institution: " + institutionSymbol);
        LOG.info("Timer (hours): " + numberHours);
        LOG.info("Output Path: " + outputPath);
        LOG.info("App Name: " + appName);
        LOG.info("TransactionId: " + transactionId);

        SparkConf sparkConf = new SparkConf().setAppName(appName);

        // Try-with-resources stops the Spark context once both outputs are written or when a step
        // throws.
        try ( JavaSparkContext spark = new JavaSparkContext(sparkConf) ) {
            // Cached because two separate actions read it; without the cache the full Worldcat
            // scan and the dark check would run once per action.
            JavaPairRDD<ImmutableBytesWritable, WorldCatRecord> darkBibsRDD = createDarkBibsRDD(institutionSymbol, numberHours, spark).cache();
            JavaPairRDD<String, String> instNumberSymbolRDD = createInstNumberSymbolRDD(spark);
            // Runs before the billing step: saveAsTextFile creates outputPath here, and Spark's
            // output check would refuse to write if the billing step had already created
            // outputPath/billing.
            createFFDeleteRequests(darkBibsRDD, outputPath);
            createBillingStats(darkBibsRDD, instNumberSymbolRDD, outputPath);
        }
    }

    /**
     * Gathers all the dark bibs records from HBase worldcat table and converts them to the POJO WorldCatRecord.
     *
     * @param instSymbol The institution symbol for which dark bibs are selected
     * @param numberHours The minimum number of hours since done processing
     * @param spark The spark instance
     * @return JavaPairRDD with all the information required for all processing of dark bibs
     */
    private static JavaPairRDD<ImmutableBytesWritable, WorldCatRecord> createDarkBibsRDD(String instSymbol, int numberHours, JavaSparkContext spark) {
        // Counts the rows kept as dark, under this name in the Spark UI.
        final Accumulator<Integer> darkRecords = spark.accumulator(0, "DarkRecords");

        Configuration conf = HBaseConfiguration.create();
        // No scan columns are set, so TableInputFormat returns every row of the Worldcat table
        // with all its columns.
        conf.set(TableInputFormat.INPUT_TABLE, "Worldcat");

        // Query the whole worldcat table
        JavaPairRDD<ImmutableBytesWritable, Result> wcRDD = spark.newAPIHadoopRDD(conf, TableInputFormat.class, ImmutableBytesWritable.class,
                Result.class);

        // Returning a one-element or empty list lets flatMapValues filter and convert in one pass:
        // only rows whose document column passes the dark check for this symbol and hour count
        // become WorldCatRecords.
        return wcRDD.flatMapValues(new Function<Result, Iterable<WorldCatRecord>>() {

            @Override
            public Iterable<WorldCatRecord> call(Result result) throws Exception {
                String cdfRecord = ResultUtils.getStringOrNull(result, ActivitiesValues.DOCUMENT_BYTES);
                if ( WorldcatDoneUpdateUtils.isDarkDoneAfterTimeElapsed(cdfRecord, numberHours, instSymbol) ) {
                    darkRecords.add(1);
                    return Collections.singletonList(new WorldCatRecord(result));
                } else {
                    return Collections.emptyList();
                }
            }
        }).mapToPair(new PairFunction<Tuple2<ImmutableBytesWritable, WorldCatRecord>, ImmutableBytesWritable, WorldCatRecord>() {

            @Override
            public Tuple2<ImmutableBytesWritable, WorldCatRecord> call(Tuple2<ImmutableBytesWritable, WorldCatRecord> entry) throws Exception {
                // The HBase record reader reuses one key object for every row, so the cached pairs
                // need a copy of it each.
                return new Tuple2<ImmutableBytesWritable, WorldCatRecord>(new ImmutableBytesWritable(entry._1.copyBytes()), entry._2);
            }
        }).setName("Dark Bibs");
    }

    /**
     * Gathers the list of all institution symbols and their inst numbers from HBase.
     * They need to be gathered for the billing mechanism.
     *
     * @param spark The spark instance
     * @return JavaPairRDD with KEY as institution number and VALUE as institution symbol
     */
    private static JavaPairRDD<String, String> createInstNumberSymbolRDD(JavaSparkContext spark) {
        final byte[] INST_SYMBOL_COLUMN = Bytes.toBytes("institutionSymbol");

        Configuration conf = HBaseConfiguration.create();
        conf.set(TableInputFormat.INPUT_TABLE, "Institution");
        // Limits the scan to this one column, given as family:qualifier, so each row carries only
        // the symbol.
        conf.set(TableInputFormat.SCAN_COLUMNS, "data:institutionSymbol");

        // Query for all institution symbols
        JavaPairRDD<ImmutableBytesWritable, Result> institutionRDD = spark.newAPIHadoopRDD(conf, TableInputFormat.class,
                ImmutableBytesWritable.class, Result.class);

        return institutionRDD.mapToPair(new PairFunction<Tuple2<ImmutableBytesWritable, Result>, String, String>() {

            @Override
            public Tuple2<String, String> call(Tuple2<ImmutableBytesWritable, Result> entry) throws Exception {
                // The row key is decoded with the platform default charset and used as the inst
                // number; the value is null when a row has no symbol column.
                return new Tuple2<String, String>(new String(entry._1.get()), ResultUtils.getStringOrNull(entry._2, INST_SYMBOL_COLUMN));
            }
        });
    }

    /**
     * Creates the FF delete file containing delete requests for each dark bib found in worldcat table.
     *
     * @param darkBibsRDD The dark bibs keyed by their row key
     * @param outputPath The path where the delete requests are written
     */
    private static void createFFDeleteRequests(JavaPairRDD<ImmutableBytesWritable, WorldCatRecord> darkBibsRDD, String outputPath) {
        // The driver's transaction id, captured by the map function so that every executor writes
        // this one and not one of its own class loading.
        final String transactionId = RemoveDarkBibsWC.transactionId;
        // Outputs FF delete records
        JavaRDD<String> ffDeleteRequestFilesRDD = darkBibsRDD.map(new Function<Tuple2<ImmutableBytesWritable, WorldCatRecord>, String>() {

            @Override
            public String call(Tuple2<ImmutableBytesWritable, WorldCatRecord> inputTuple) throws Exception {
                // Because createDarkBibsRDD gave each key its own copied array, get() returns
                // exactly the row key bytes here.
                String recordId = new String(inputTuple._1.get());
                String cdfRecord = inputTuple._2.cdfRecord;

                // Wraps the entry into a delete SRW record
                String record = SRW_TEMPLATE;
                record = StringUtils.replace(record, "$RECORDID$", recordId);
                record = StringUtils.replace(record, "$OPERATION$", "delete");
                record = StringUtils.replace(record, "$PROCESSID$", appName);
                record = StringUtils.replace(record, "$TRANSACTIONID$", transactionId);
                // Filled last, so any placeholder-like text inside the CDF record itself is left
                // untouched by the replacements.
                record = StringUtils.replace(record, "$CDFRECORD$", cdfRecord);
                // Each output line starts with the record id and a tab, e.g.
                // "123\t<ns2:updateRequest ...", so the id can be split off before the request
                // XML.
                return recordId + "\t" + record;
            }

        });
        // Fails if outputPath already exists, since Spark checks the Hadoop output directory
        // before writing.
        ffDeleteRequestFilesRDD.saveAsTextFile(outputPath);
    }

    /**
     * Counts how many dark bibs carry each holding key and writes one billing XML line per key
     * that also appears as an inst number in the Institution table.
     */
    private static void createBillingStats(JavaPairRDD<ImmutableBytesWritable, WorldCatRecord> darkBibsRDD,
            JavaPairRDD<String, String> instNumberSymbolRDD, String outputPath) {
        // Generating all holdings for each institution (1 entry per institution)
        JavaPairRDD<String, Integer> totalHoldingsPerInstNumberRDD = darkBibsRDD
                .flatMapToPair(new PairFlatMapFunction<Tuple2<ImmutableBytesWritable, WorldCatRecord>, String, Integer>() {

                    @Override
                    public Iterable<Tuple2<String, Integer>> call(Tuple2<ImmutableBytesWritable, WorldCatRecord> wcTuple) throws Exception {
                        List<Tuple2<String, Integer>> holdingTuples = new ArrayList<>();
                        // One (holding, 1) pair per holding suffix of the record; a record without
                        // holdings adds nothing.
                        for ( String holding : wcTuple._2.holdings ) {
                            holdingTuples.add(new Tuple2<String, Integer>(holding, 1));
                        }
                        return holdingTuples;
                    }
                }).reduceByKey(new Function2<Integer, Integer, Integer>() {

                    @Override
                    public Integer call(Integer arg0, Integer arg1) throws Exception {
                        // Summing the ones gives, per holding key, the number of dark bibs that
                        // carry it; e.g. bibs with holdings [A, B] and [A] give (A, 2) and (B, 1).
                        return arg0 + arg1;
                    }

                });

        // The inner join keeps only keys found in both RDDs, so entry._2 is (count, symbol); in
        // the example, if only A maps to a symbol, B is dropped and one line for A with count 2 is
        // written.
        JavaRDD<String> billingStats = totalHoldingsPerInstNumberRDD.join(instNumberSymbolRDD).map(
                new Function<Tuple2<String, Tuple2<Integer, String>>, String>() {

                    @Override
                    public String call(Tuple2<String, Tuple2<Integer, String>> entry) throws Exception {
                        // The timestamp is taken per entry on the executor, so lines of one run
                        // can carry different times.
                        return BillingUtils.getBillingXml(String.valueOf(new Date().getTime()), entry._2._2,
                                BillingCode.HOLD_DELETE.getCode(), entry._2._1);
                    }
                });
        billingStats.saveAsTextFile(outputPath + "/billing/");
    }

    /**
     * Just a POJO to store all relevant information for processing dark bibs
     */
    public static class WorldCatRecord implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Suffixes of data-family columns as ResultUtils.getColumnSuffixes extracts them with
         * "hold" and ":"; createBillingStats uses them as the keys joined against inst numbers.
         */
        public final List<String> holdings;
        public final String instSymbol;
        /**
         * The document column as a string, inserted verbatim into each delete request.
         */
        public final String cdfRecord;

        /**
         * Reads all three fields from one HBase row, so the Result must contain both the document
         * column and the data family; Serializable lets Spark serialize records it stores or
         * moves.
         */
        public WorldCatRecord(Result result) {
            this.cdfRecord = ResultUtils.getStringOrNull(result, ActivitiesValues.DOCUMENT_BYTES);
            this.holdings = ResultUtils.getColumnSuffixes(result, ActivitiesValues.DATA_BYTES, "hold", ":");
            this.instSymbol = ResultUtils.getStringOrNull(result, ActivitiesValues.DATA_BYTES, ActivitiesValues.META_INST_SYMBOL_BYTES);
        }

    }

    /////////////////////////// UTILITY METHODS ////////////////////////////////////////////////////

    private static Options getOptions() {
        Options options = new Options();
        options.addOption(new Option("s", "symbol", true, "Institution symbol"));
        options.addOption(new Option("o", "output", true, "Output path"));
        Option numberHours = new Option("n", "number", true, "Minimum number of hours since done processing");
        // main still reads the value with getValue and parses it with Integer.parseInt itself.
        numberHours.setType(Integer.class);
        options.addOption(numberHours);
        options.addOption(new Option("h", "help", false, "This help"));
        return options;
    }

    /**
     * Prints the usage with the message as header, then ends the JVM; main relies on it never
     * returning, for example after a parse error.
     */
    private static void printOptionsAndExit(String message, int exitValue) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("RemoveDarkBibs [<options>] ", message, getOptions(), null, false);
        System.exit(exitValue);
    }

    private static void printOptionsAndExit(String message) {
        printOptionsAndExit(message, 1);
    }

    private static void printOptionsAndExit(int exitValue) {
        printOptionsAndExit(null, exitValue);
    }

    private static void printOptionsAndExit() {
        printOptionsAndExit(null, 1);
    }

}
