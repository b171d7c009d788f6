/*
 * Checks how writeXrefFiles sends each done record to the cross-reference files of one
 * BatchReportOutput. The choice depends on the record's status, its OCN, its local system id, a
 * boolean flag and its LBD list, and on whether its batch stats set holdings. All output goes
 * under a temporary folder. The writers are closed, then each file is read back line by line and
 * compared with the expected lines.
 */
package org.fenrotra.ingest.util.batchreport;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.fenrotra.ingest.batchloadstats.BatchLoadStats;
import org.fenrotra.ingest.util.batchreport.BatchReportOutput.Writer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportGeneratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Derives the record id from the OCN and fixes the timestamp at 1; the varargs become the LBD
	 * list.
	 */
	private static DoneData done(String status, String ocn, String lsn, boolean informatica, String... lbds) {
		DoneData doneData = new DoneData(status, "ABC_" + ocn + "::bib::0", "1");
		doneData.setOclcNumber(ocn);
		doneData.setLocalSystemId(lsn);
		doneData.setInformatica(informatica);
		doneData.setListOfC001(Arrays.asList(lbds));
		return doneData;
	}

	private static List<String> lines(String path) throws Exception {
		return Files.readAllLines(new File(path).toPath());
	}

	@Test
	public void xrefFilesFollowTheRecordStatus() throws Exception {
		// The path getters below receive the same base and file name as the output object, so the
		// assertions read exactly the files it wrote.
		String base = tmp.getRoot().getPath(), file = "x-ABC.p1.f2.f3.f4.f5.f6";
		BatchReportOutput output = new BatchReportOutput(base, file);
		BatchLoadStats noHoldings = new BatchLoadStats();
		BatchLoadStats holdingSet = new BatchLoadStats();
		holdingSet.setHoldingSet(1);

		// informatica: dark OCN and informatica xref, never the dark or light xref
		ReportGenerator.writeXrefFiles(output, done("dark", "1", "lsn1", true, "lbd1"), noHoldings);
		// With the flag set and no OCN, this record appears in none of the checked files.
		ReportGenerator.writeXrefFiles(output, done("light", "", "lsn2", true), noHoldings);
		// dark: the OCN, its xref and its LBDs; without an OCN only the LBDs
		ReportGenerator.writeXrefFiles(output, done("dark", "3", "lsn3", false, "lbd3", " "), noHoldings);
		ReportGenerator.writeXrefFiles(output, done("dark", "", "lsn4", false, "lbd4"), noHoldings);
		// light, or any record that set holdings, with an OCN and a local system id
		ReportGenerator.writeXrefFiles(output, done("light", "5", "lsn5", false), noHoldings);
		// A success record reaches the light xref file only because holdingSet is 1; record 7,
		// with no holdings, is left out.
		ReportGenerator.writeXrefFiles(output, done("success", "6", "lsn6", false), holdingSet);
		ReportGenerator.writeXrefFiles(output, done("success", "7", "lsn7", false), noHoldings);
		output.closeWriters();

		// Only two of the seven calls are counted by the ES_OUTPUT writer.
		assertEquals(2, output.getBatchWriterMap().get(Writer.ES_OUTPUT).getCount());
		// Dark OCN lines come from both flagged record 1 and dark record 3; every xref line is the
		// local system id, a tab, then the OCN.
		assertEquals(Arrays.asList("1", "3"), lines(BatchReportOutput.getDarkOcnPath(base, file)));
		assertEquals(Arrays.asList("lsn1\t1"), lines(BatchReportOutput.getInformaticaXrefPath(base, file)));
		assertEquals(Arrays.asList("lsn3\t3"), lines(BatchReportOutput.getDarkXrefPath(base, file)));
		assertEquals(Arrays.asList("lbd3", "lbd4"), lines(BatchReportOutput.getDarkLbdPath(base, file)));
		assertEquals(Arrays.asList("lsn5\t5", "lsn6\t6"), lines(BatchReportOutput.getLightXrefPath(base, file)));
	}
}
