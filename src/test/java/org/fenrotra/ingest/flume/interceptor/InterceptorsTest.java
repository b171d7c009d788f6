/*
 * Checks the Flume interceptors that turn a record event's body into headers: record ids,
 * path/value triples, JSON tag maps, tag arrays and tag counts. The fixtures hold one record per
 * schema: binary MARC built with marc4j, MARCXML, a CDF XML record and a two-line CSV. event()
 * wraps a body with a recordSchema header, which picks the parser, and a recordId header, which
 * prefixes every triple. Each test builds an interceptor from its Builder, runs it on one event
 * and compares the named header's JSON text. MARCXML is public and is reused by the HBase
 * serializer and Spark tests.
 */
package org.fenrotra.ingest.flume.interceptor;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.flume.Event;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.interceptor.Interceptor;
import org.fenrotra.ingest.Services;
import org.fenrotra.ingest.elasticsearch.adapters.EventAdapter;
import org.junit.Test;
import org.marc4j.MarcStreamWriter;
import org.marc4j.marc.DataField;
import org.marc4j.marc.MarcFactory;
import org.marc4j.marc.Record;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class InterceptorsTest {

	/** ISO 2709: 001, 245 10 $a $b, and 650 twice. */
	public static byte[] marc() {
		// MarcStreamWriter fills in the zero lengths in this leader when it writes the record, so
		// the triples test expects a leader with real lengths in place of these zeros.
		MarcFactory factory = MarcFactory.newInstance();
		Record record = factory.newRecord("00000nam a2200000 a 4500");
		record.addVariableField(factory.newControlField("001", "ocm0001"));
		DataField title = factory.newDataField("245", '1', '0');
		title.addSubfield(factory.newSubfield('a', "A title"));
		title.addSubfield(factory.newSubfield('b', "sub"));
		record.addVariableField(title);
		// These are two separate 650 fields, not one field with two $a, so the outputs show how a
		// repeated field differs from the MARCXML fixture's repeated subfield.
		for (String subject : new String[] { "Cats", "Dogs" }) {
			DataField field = factory.newDataField("650", ' ', '0');
			field.addSubfield(factory.newSubfield('a', subject));
			record.addVariableField(field);
		}
		return iso2709(record);
	}

	/**
	 * Writes the single record as ISO 2709 in UTF-8; the writer is closed before toByteArray so
	 * everything written has reached the buffer.
	 */
	public static byte[] iso2709(Record record) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MarcStreamWriter writer = new MarcStreamWriter(out, "UTF-8");
		writer.write(record);
		writer.close();
		return out.toByteArray();
	}

	/** MARCXML with $a repeated in one 650. */
	public static final String MARCXML = "<record xmlns=\"http://www.loc.gov/MARC21/slim\"><leader>00000nam a2200000 a 4500</leader>"
			+ "<controlfield tag=\"001\">ocm0002</controlfield>"
			+ "<datafield tag=\"245\" ind1=\"1\" ind2=\"0\"><subfield code=\"a\">Other title</subfield></datafield>"
			+ "<datafield tag=\"650\" ind1=\" \" ind2=\"0\"><subfield code=\"a\">Birds</subfield><subfield code=\"a\">Fish</subfield></datafield>"
			+ "</record>";

	/**
	 * The CDF record has the same shape as marc(): a control field, a 245 with its indicators as
	 * attributes, and two separate 650 elements, each value under sa/d.
	 */
	static final String CDF = "<CDFRec><c001>ocm0003</c001><v245 i1=\"1\" i2=\"0\"><sa><d>CDF title</d></sa></v245>"
			+ "<v650><sa><d>Trees</d></sa></v650><v650><sa><d>Rivers</d></sa></v650></CDFRec>";

	/**
	 * A header row plus one data row; the underscore in oclc_number comes back as a hyphen in
	 * every CSV output checked below.
	 */
	static final String CSV = "oclc_number,title\n123,A csv title\n";

	/**
	 * recordSchema chooses how the interceptor parses the body, and recordId "R" is the prefix
	 * seen in each expected triple.
	 */
	static Event event(String schema, byte[] body) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("recordSchema", schema);
		headers.put("recordId", "R");
		return EventBuilder.withBody(body, headers);
	}

	/**
	 * Builds a new interceptor on every call, so no instance is shared between schemas.
	 */
	static String header(Interceptor.Builder builder, String schema, byte[] body, String header) {
		return builder.build().intercept(event(schema, body)).getHeaders().get(header);
	}

	static JsonObject json(String text) {
		return new JsonParser().parse(text).getAsJsonObject();
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void recordIdJoinsTheHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("institutionSymbol", "ABC");
		headers.put("collectionId", "7");
		headers.put("timestamp", "1000");
		headers.put("collectionType", "marc");
		headers.put("byteOffset", "42");
		headers.put("fileName", "f.mrc");
		Interceptor interceptor = new RecordIdInterceptor.Builder().build();
		// Without a product header the id is
		// institutionSymbol_collectionId_timestamp::collectionType::byteOffset, here
		// "ABC_7_1000::marc::42", and fileName is not used.
		assertEquals("ABC_7_1000::marc::42",
				interceptor.intercept(EventBuilder.withBody(new byte[0], headers)).getHeaders().get("recordId"));

		// With product "wcp" the prefix becomes fileName, an underscore, and the timestamp
		// formatted as yyyy.MM.dd.HH.mm.ss in the default time zone. The same interceptor instance
		// serves both calls.
		headers.put("product", "wcp");
		String wcpTime = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date(1000));
		assertEquals("f.mrc_" + wcpTime + "::marc::42",
				interceptor.intercept(EventBuilder.withBody(new byte[0], headers)).getHeaders().get("recordId"));
	}

	@Test
	public void wcpRecordIdsAndRecordTimestampsAreRightOnSeveralThreads() throws Exception {
		Interceptor interceptor = new RecordIdInterceptor.Builder().build();
		SimpleDateFormat wcp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		List<Callable<String>> events = new ArrayList<Callable<String>>();
		List<String> expected = new ArrayList<String>();
		// Steps by one day plus 3661001 ms (1 h, 1 min, 1 s, 1 ms) from 0 to below 4000 days,
		// giving 3838 events whose day, hour, minute, second and millisecond all change at every
		// step.
		for (long time = 0; time < 4000L * 86400000L; time += 86400000L + 3661001L) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("product", "WCP");
			headers.put("fileName", "f.mrc");
			headers.put("timestamp", Long.toString(time));
			// the record id, then the document's record_timestamp, as the record jobs make them
			events.add(() -> {
				Map<String, String> intercepted = interceptor.intercept(EventBuilder.withBody(new byte[0], headers)).getHeaders();
				return intercepted.get("recordId") + " " + new EventAdapter(intercepted).asMap().get("record_timestamp");
			});
			// Neither collectionType nor byteOffset is set, so the id ends in "::null::null".
			// record_timestamp is expected in ISO 8601 with milliseconds and zone offset,
			// formatted in the default time zone.
			expected.add("f.mrc_" + wcp.format(new Date(time)) + "::null::null " + iso.format(new Date(time)));
		}
		// SimpleDateFormat instances are not thread-safe, so running the intercepts and
		// EventAdapter on four threads checks that each result still shows its own event's time.
		// Comparing against an ordered list needs the results back in the order the callables were
		// added.
		assertEquals(expected, Services.onFourThreads(events));
	}

	@Test
	public void triplesForEachSchema() {
		Interceptor.Builder builder = new TripleBuilderInterceptor.Builder();
		String marc = header(builder, "marc", marc(), "json.triples");
		// MARC paths are tag_ind1_ind2_code, with a blank indicator written "blank". The leader
		// and control field come first, and the second 650 is marked [1] while the first has no
		// index.
		assertEquals("[\"R--leader--00117nam a2200073 a 4500\",\"R--001--ocm0001\",\"R--245_1_0_a--A title\",\"R--245_1_0_b--sub\","
				+ "\"R--650_blank_0_a--Cats\",\"R--650[1]_blank_0_a--Dogs\"]", marc);
		String marcxml = header(builder, "marcxml", bytes(MARCXML), "json.triples");
		// Index 4 comes after the leader, 001, 245 $a and the Birds $a. In MARCXML the $a repeated
		// inside one 650 gets [1] on the subfield step, not on the datafield.
		assertEquals("R--/record/datafield[@tag=\"650\"][@ind1=\" \"][@ind2=\"0\"]/subfield[@code=\"a\"][1]/text()--Fish",
				new JsonParser().parse(marcxml).getAsJsonArray().get(4).getAsString());
		String cdf = header(builder, "cdf", bytes(CDF), "json.triples");
		// CDF paths follow the XML elements. Index 3 comes after c001, the 245 value and Trees,
		// and the second v650 element gets [1].
		assertEquals("R--/CDFRec/v650[1]/sa/d/text()--Rivers", new JsonParser().parse(cdf).getAsJsonArray().get(3).getAsString());
		assertEquals("[\"R--oclc-number--123\",\"R--title--A csv title\"]", header(builder, "csv", bytes(CSV), "json.triples"));
		// An unrecognised schema still sets the header, to an empty array.
		assertEquals("[]", header(builder, "unknown", bytes(CSV), "json.triples"));
	}

	@Test
	public void tagsForEachSchema() {
		Interceptor.Builder builder = new TagsInterceptor.Builder();
		// json.tag maps each tag to its content. A control field gives a plain string; a data
		// field gives an object with a raw " $a ... $b ..." rendering plus one tag_code key per
		// subfield.
		JsonObject marc = json(header(builder, "marc", marc(), "json.tag"));
		assertEquals("ocm0001", marc.get("001").getAsString());
		assertEquals("{\"raw\":\" $a A title $b sub\",\"245_a\":\"A title\",\"245_b\":\"sub\"}", marc.get("245").toString());
		// Two 650 fields become an array of objects, one per field, in record order.
		assertEquals("[{\"raw\":\" $a Cats\",\"650_a\":\"Cats\"},{\"raw\":\" $a Dogs\",\"650_a\":\"Dogs\"}]", marc.get("650").toString());
		JsonObject marcxml = json(header(builder, "marcxml", bytes(MARCXML), "json.tag"));
		// A subfield repeated within one field becomes an array under a single 650_a key, in
		// document order.
		assertEquals("{\"raw\":\" $a Birds $a Fish\",\"650_a\":[\"Birds\",\"Fish\"]}", marcxml.get("650").toString());
		JsonObject cdf = json(header(builder, "cdf", bytes(CDF), "json.tag"));
		assertEquals("ocm0003", cdf.get("c001").getAsString());
		// CDF keys keep their element names, so they read v650_a, while raw still uses $a.
		assertEquals("[{\"raw\":\" $a Trees\",\"v650_a\":\"Trees\"},{\"raw\":\" $a Rivers\",\"v650_a\":\"Rivers\"}]", cdf.get("v650").toString());
		// A CSV row becomes a flat object keyed by the hyphenated column names.
		assertEquals("{\"oclc-number\":\"123\",\"title\":\"A csv title\"}", header(builder, "csv", bytes(CSV), "json.tag"));
	}

	@Test
	public void tagArrayForEachSchema() {
		Interceptor.Builder builder = new TagsArrayInterceptor.Builder();
		String marc = header(builder, "marc", marc(), "json.tag_array");
		// Each entry is {field, subfield, value}. Index 5 of the MARC array is Dogs, after the
		// leader, 001, 245_a, 245_b and Cats, so both 650 fields are flattened in order.
		assertEquals("{\"field\":\"650\",\"subfield\":\"650_a\",\"value\":\"Dogs\"}",
				new JsonParser().parse(marc).getAsJsonArray().get(5).toString());
		String marcxml = header(builder, "marcxml", bytes(MARCXML), "json.tag_array");
		assertEquals("{\"field\":\"650\",\"subfield\":\"650_a\",\"value\":\"Fish\"}",
				new JsonParser().parse(marcxml).getAsJsonArray().get(4).toString());
		// CSV entries carry no subfield key.
		assertEquals("[{\"field\":\"oclc-number\",\"value\":\"123\"},{\"field\":\"title\",\"value\":\"A csv title\"}]",
				header(builder, "csv", bytes(CSV), "json.tag_array"));
	}

	@Test
	public void tagAndFieldCountsForEachSchema() {
		Interceptor.Builder builder = new TagCounterInterceptor.Builder();
		Event marc = builder.build().intercept(event("marc", marc()));
		// json.tag_count_array counts field_subfield pairs across the whole record, so the $a of
		// each of the two 650 fields adds up to a count of 2.
		assertEquals("[{\"field_subfield\":\"leader\",\"count\":1},{\"field_subfield\":\"001\",\"count\":1},"
				+ "{\"field_subfield\":\"245_a\",\"count\":1},{\"field_subfield\":\"245_b\",\"count\":1},"
				+ "{\"field_subfield\":\"650_a\",\"count\":2}]", marc.getHeaders().get("json.tag_count_array"));
		// json.field_count counts field occurrences instead, so the two 650 fields also give 650 a
		// count of 2.
		assertEquals("{\"leader\":1,\"001\":1,\"245\":1,\"650\":2}", marc.getHeaders().get("json.field_count"));
		Event marcxml = builder.build().intercept(event("marcxml", bytes(MARCXML)));
		assertEquals("{\"field_subfield\":\"650_a\",\"count\":2}",
				new JsonParser().parse(marcxml.getHeaders().get("json.tag_count_array")).getAsJsonArray().get(3).toString());
		// The MARCXML record has one 650 holding two $a, so 650_a counts 2 but the field count for
		// 650 is 1.
		assertEquals("{\"leader\":1,\"001\":1,\"245\":1,\"650\":1}", marcxml.getHeaders().get("json.field_count"));
		assertEquals("{\"oclc-number\":1,\"title\":1}", header(builder, "csv", bytes(CSV), "json.field_count"));
	}
}
