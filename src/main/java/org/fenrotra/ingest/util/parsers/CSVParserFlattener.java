package org.fenrotra.ingest.util.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Output map keyed by Column Names as DList key&Column Row values as DList contents!
 */
public class CSVParserFlattener implements FlattenerParser {

    private static final Logger LOG = LoggerFactory.getLogger(CSVParserFlattener.class);
    private static CSVParserFlattener instance;
    /**
     * Any cell whose text is "NO_VALUE" is read as null.
     */
    private static final String NULL_STRING = "NO_VALUE";
    /**
     * The first record is the header. Header lookup ignores case, values are trimmed, and empty
     * lines are skipped.
     */
    private static CSVFormat format = CSVFormat.DEFAULT.withFirstRecordAsHeader().withIgnoreEmptyLines(true).
            withIgnoreHeaderCase(true).withIgnoreSurroundingSpaces(true).withNullString(NULL_STRING).withTrim(true);

    public static CSVParserFlattener getInstance() {
        if (instance == null) {
            instance = new CSVParserFlattener();
        }
        return instance;
    }

    @Override
    public ArrayList<Map.Entry<String, String>> parse(byte[] bytes) {
        ArrayList<Map.Entry<String, String>> ret = new ArrayList<Map.Entry<String, String>>();
        LOG.info("Reading the character stream.....");
        // The bytes are decoded with the platform default charset.
        try (Reader input = new BufferedReader(new StringReader(new String(bytes)))) {
            try {
                LOG.info("Parsing the csv contents......");
                CSVParser parser = format.parse(input);
                Map<String, Integer> columns = parser.getHeaderMap();
                LOG.info("Column names provided, including as: " + columns);
                // Only the first CVS Input Row record only can provide the header rule
                Iterator<CSVRecord> iterator = parser.iterator();
                while (iterator.hasNext()) {
                    CSVRecord record = iterator.next();
                    int rowRecordSize = record.size();
                    LOG.info("Row record size# " + rowRecordSize);
                    LOG.info("Row record values as: " + record);
                    // Each row adds one entry per header column, in row order, so keys repeat
                    // across rows. In the key, "_" becomes "-", e.g. "oclc_number" gives
                    // "oclc-number". A column the row has no value for gets null.
                    for (String key : columns.keySet()) {
                        LOG.info("Key column name as: " + key);
                        ret.add(new AbstractMap.SimpleEntry(key.replaceAll("_", "-"), record.isSet(key) ? record.get(key) : null));
                    }
                    // For a row whose value count differs from the header, each index with no
                    // header name gets the key "HEADER" plus its index. For example, a fifth value
                    // in a four-column file is keyed "HEADER4".
                    if (!record.isConsistent()) {
                        // Internally both mapping keys & other columns arrays lengths always different
                        // if there is an inconsistency with the number of fields.
                        LOG.warn("Found some of the element values in row record" + record + " do not contain the column name!");
                        // Create map keys for such anonymous elements!
                        for (int idx = 0; idx<rowRecordSize; idx++) {
                            if (!columns.containsValue(idx)) {
                                String columnFieldNumber = "HEADER" + idx;
                                LOG.warn("Adding the map key column header name as : " + columnFieldNumber);
                                ret.add(new AbstractMap.SimpleEntry(columnFieldNumber, record.get(idx)));
                            }
                        }
                    }
                }
            } catch (IOException ioParserExp) {
                // An IOException is logged, not thrown, and the entries gathered so far are still
                // returned.
                LOG.error("Failed to create a CSV parser: " + ioParserExp.getMessage(), ioParserExp);
            }
        } catch (IOException streamException) {
            LOG.error("Reader input stream failed for reading the character streams" + streamException.getMessage(), streamException);
        }
        return ret;
    }


}
