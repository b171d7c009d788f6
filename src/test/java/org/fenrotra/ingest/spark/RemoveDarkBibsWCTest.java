/*
 * Puts four bibs into the Worldcat table and one holding-to-symbol mapping into Institution, then
 * runs RemoveDarkBibsWC for that symbol with -n 24. The rows are deleted again in a finally block.
 * The test checks that exactly the two old bibs whose symbol matches, regardless of case, become
 * delete requests. The bib done today and the bib with another symbol are left out. One billing
 * line must count both bibs, and its production time must fall inside the run. A second test
 * covers the exit codes for help and for missing options.
 */
package org.fenrotra.ingest.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.fenrotra.ingest.Services;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.fenrotra.ingest.util.ActivitiesValues;

public class RemoveDarkBibsWCTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The document carries the done date after "zzzoptionaldone", the institution symbol, and the
	 * row key in Bib. Each holding becomes its own hold:<id> column with the value "1".
	 */
	private static Put bib(String rowKey, String doneDate, String symbol, String... holdings) {
		Put put = new Put(Bytes.toBytes(rowKey));
		put.addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("document"), Bytes.toBytes("<CDFRec><Admin><ingestOptional>zzzoptionaldone" + doneDate
				+ " other</ingestOptional><ingestInstSymbol>" + symbol + "</ingestInstSymbol></Admin><Bib>" + rowKey + "</Bib></CDFRec>"));
		for (String holding : holdings) {
			put.addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("hold:" + holding), Bytes.toBytes("1"));
		}
		return put;
	}

	@Test
	public void darkBibsBecomeDeleteRequestsAndBilling() throws Exception {
		String id = "rdwc-" + System.currentTimeMillis();
		String symbol = id.toUpperCase();
		String billed = id + "-1";
		String unknown = id + "-2";
		// Today's date in the local zone gives the recent bib a done date that -n 24 keeps out of
		// the output.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// dark1 is old, matches the symbol exactly, and has holdings billed and unknown. dark2 is
		// old, has the symbol in lower case, and holds billed. recent was done today. other is old
		// but its symbol has an extra X.
		List<Put> bibs = Arrays.asList(bib(id + "-dark1", "20000101", symbol, billed, unknown),
				bib(id + "-dark2", "20000102", symbol.toLowerCase(), billed), bib(id + "-recent", today, symbol, billed),
				bib(id + "-other", "20000101", symbol + "X", billed));
		File out = new File(tmp.getRoot(), "out");
		// before and after bracket the run, so the billing ProductionDateTime can be checked
		// against them.
		long before = System.currentTimeMillis();
		try (Table worldcat = Services.table("Worldcat"); Table institution = Services.table("Institution")) {
			worldcat.put(bibs);
			// Only the billed holding has an Institution row, which maps it to the test symbol.
			institution.put(new Put(Bytes.toBytes(billed)).addColumn(ActivitiesValues.DATA_BYTES, Bytes.toBytes("institutionSymbol"), Bytes.toBytes(symbol)));
			try {
				RemoveDarkBibsWC.main(new String[] { "-s", symbol, "-o", out.getPath(), "-n", "24" });
			} finally {
				// The rows are removed even if the job throws, so the shared tables keep no test
				// bibs.
				List<Delete> deletes = new ArrayList<Delete>();
				for (Put bib : bibs) {
					deletes.add(new Delete(bib.getRow()));
				}
				worldcat.delete(deletes);
				institution.delete(new Delete(Bytes.toBytes(billed)));
			}
		}
		long after = System.currentTimeMillis();

		List<String> ids = new ArrayList<String>();
		for (String line : Services.partLines(out)) {
			if (line.contains("<ns2:recordIdentifier>")) {
				ids.add(StringUtils.substringBetween(line, "<ns2:recordIdentifier>", "</ns2:recordIdentifier>"));
			}
		}
		// Part-file order is not fixed, so the ids are sorted before they are compared.
		ids.sort(null);
		assertEquals(Arrays.asList(id + "-dark1", id + "-dark2"), ids);
		String requests = String.join("\n", Services.partLines(out));
		assertTrue(requests, requests.contains(id + "-dark1\t<ns2:updateRequest"));
		assertTrue(requests, requests.contains("<ns2:operation>info:srw/operation/1/delete</ns2:operation>"));
		// The request's record data is the bib's stored document; here it is dark2's, with its
		// done date 20000102.
		assertTrue(requests, requests.contains("<srw:recordData><CDFRec><Admin><ingestOptional>zzzoptionaldone20000102"));

		List<String> billing = Services.partLines(new File(out, "billing"));
		assertEquals(1, billing.size());
		String xml = billing.get(0);
		assertEquals(symbol, StringUtils.substringBetween(xml, "<InstitutionCode>", "</InstitutionCode>"));
		assertEquals("BIB3136", StringUtils.substringBetween(xml, "<ProductCode>", "</ProductCode>"));
		// One billing line with quantity 2 covers both deleted bibs.
		assertEquals("2", StringUtils.substringBetween(xml, "<Quantity>", "</Quantity>"));
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// The trailing Z in the format is a literal, so the zone must be set to UTC for the parse
		// to match.
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		long dated = iso.parse(StringUtils.substringBetween(xml, "<ProductionDateTime>", "</ProductionDateTime>")).getTime();
		assertTrue(xml, dated >= before && dated <= after);
	}

	@Test
	public void helpAndMissingOptionsExit() throws Exception {
		String out = new File(tmp.getRoot(), "out").getPath();
		// -h exits 0. Leaving out -n or -o exits 1, and no output directory is created.
		assertEquals(0, Services.runJob("RemoveDarkBibsWC", "-h"));
		assertEquals(1, Services.runJob("RemoveDarkBibsWC", "-s", "RDWC", "-o", out));
		assertEquals(1, Services.runJob("RemoveDarkBibsWC", "-s", "RDWC", "-n", "24"));
		assertFalse(new File(out).exists());
	}
}
