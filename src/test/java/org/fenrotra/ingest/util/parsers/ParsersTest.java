/*
 * Checks the parsers that flatten XML, binary MARC and CSV input into ordered key and value
 * entries. XML and MARC keys number repeated elements under their parent with [n] and put the
 * attributes named in the constructor string into the key. CSV keys come from the header row. The
 * texts helper keeps just the text entries, so each expected string lists only values.
 */
package org.fenrotra.ingest.util.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.fenrotra.ingest.flume.interceptor.InterceptorsTest;
import org.junit.Test;
import org.marc4j.marc.DataField;
import org.marc4j.marc.MarcFactory;
import org.marc4j.marc.Record;

public class ParsersTest {

	/**
	 * Keeps keys ending in text() and every key that does not start with a slash, which drops the
	 * other path entries of the XML parser but keeps the flat MARC and CSV keys.
	 */
	static List<String> texts(List<Map.Entry<String, String>> entries) {
		List<String> texts = new ArrayList<String>();
		for (Map.Entry<String, String> entry : entries) {
			if (entry.getKey().endsWith("text()") || !entry.getKey().startsWith("/")) {
				texts.add(entry.getKey() + "=" + entry.getValue());
			}
		}
		return texts;
	}

	@Test
	public void repeatedElementsAreIndexedUnderTheirParent() {
		String xml = "<record><datafield tag=\"650\"><subfield code=\"a\">Cats</subfield><subfield code=\"x\">History</subfield>"
				+ "<subfield code=\"x\">Sources</subfield></datafield><datafield tag=\"650\"><subfield code=\"x\">Law</subfield></datafield>"
				+ "<controlfield tag=\"001\" ind=\"9\">1</controlfield></record>";
		// The two 650 fields become [0] and [1], and inside the first only the repeated x
		// subfields are numbered; ind is not in the attribute list, so the controlfield key shows
		// only its tag.
		assertEquals("[/record/datafield[@tag=\"650\"][0]/subfield[@code=\"a\"]/text()=Cats, "
				+ "/record/datafield[@tag=\"650\"][0]/subfield[@code=\"x\"][0]/text()=History, "
				+ "/record/datafield[@tag=\"650\"][0]/subfield[@code=\"x\"][1]/text()=Sources, "
				+ "/record/datafield[@tag=\"650\"][1]/subfield[@code=\"x\"]/text()=Law, "
				+ "/record/controlfield[@tag=\"001\"]/text()=1]",
				texts(new RegexXMLParser("tag code").parse(xml)).toString());
		// The same XML through MarcXMLTagExtactorParser gives short tag and code keys with the
		// same numbering.
		assertEquals("[650[0]_a=Cats, 650[0]_x[0]=History, 650[0]_x[1]=Sources, 650[1]_x=Law, 001=1]",
				texts(new MarcXMLTagExtactorParser("tag code").parse(xml.getBytes(StandardCharsets.UTF_8))).toString());
		try {
			// An end tag that does not match the open element raises IllegalArgumentException.
			new RegexXMLParser().parse("<r><a>1</b></r>");
			fail("a mismatched end tag is refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void marcFieldsAndSubfieldsAreIndexedWhenRepeated() {
		MarcFactory factory = MarcFactory.newInstance();
		Record record = factory.newRecord("00000nam a2200000 a 4500");
		record.addVariableField(factory.newControlField("005", "1"));
		record.addVariableField(factory.newControlField("005", "2"));
		for (String[] subfields : new String[][] { { "History", "Sources" }, { "Law" } }) {
			DataField field = factory.newDataField("650", ' ', '0');
			for (String value : subfields) {
				field.addSubfield(factory.newSubfield('x', value));
			}
			record.addVariableField(field);
		}
		// InterceptorsTest.iso2709 serializes the built record to binary MARC for MarcParser.
		byte[] marc = InterceptorsTest.iso2709(record);

		// subList(1, 6) skips the first kept entry and checks the five field entries; the repeated
		// 005 is numbered only from its second occurrence.
		assertEquals("[005=1, 005[1]=2, 650[0]_x[0]=History, 650[0]_x[1]=Sources, 650[1]_x=Law]",
				texts(new MarcParser("tag code").parse(marc)).subList(1, 6).toString());
		// Without an attribute list the keys spell out the indicators, blank for the space and
		// then 0, and the numbering moves to match.
		assertEquals("[005=1, 005[1]=2, 650_blank_0_x[0]=History, 650_blank_0_x[1]=Sources, 650[1]_blank_0_x=Law]",
				texts(new MarcParser().parse(marc)).subList(1, 6).toString());
	}

	@Test
	public void csvRowsKeyValuesByHeader() {
		// Row 2 has one value more than the header and row 3 one fewer.
		String csv = "oclc_number,title\n1,NO_VALUE\n2,Two,extra\n3\n";
		// Underscores in header names become dashes, NO_VALUE and missing cells map to null, and
		// the surplus value of row 2 is keyed HEADER2 by its column position.
		assertEquals("[oclc-number=1, title=null, oclc-number=2, title=Two, HEADER2=extra, oclc-number=3, title=null]",
				texts(CSVParserFlattener.getInstance().parse(csv.getBytes(StandardCharsets.UTF_8))).toString());
	}
}
