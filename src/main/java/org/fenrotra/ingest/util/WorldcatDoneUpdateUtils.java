/*
 * Marks CDF XML records as done by rewriting the ingestOptional value inside an Admin block and
 * stamping ReplacedDate and ReplacedTime, then wraps the result in an SRW update request. A raw
 * input first goes through checkInvalidRecords and recordSplits inside updateAdminToDone, which
 * separates any text after the first </CDFRec> as bad-record text. wrapCDFinSRW then turns the
 * result into an SRW request, and a null record stays null. isDarkDoneAfterTimeElapsed reads a
 * done marker's date to decide whether a given number of hours has passed. The only shared state
 * is static constants and thread-safe formatters, and writeCountReport writes accumulator totals
 * to an HDFS report.
 */
package org.fenrotra.ingest.util;

import java.io.BufferedWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.spark.Accumulator;
import org.fenrotra.ingest.util.writers.HDFSFileWritter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldcatDoneUpdateUtils {

	private static final Logger LOG = LoggerFactory.getLogger(WorldcatDoneUpdateUtils.class);
	/**
	 * Marker tokens inside ingestOptional; the done forms carry a yyyyMMdd date suffix directly
	 * after the prefix.
	 */
	private static final String BIB_OPTIONAL_NONE = "zzzoptionalnone";
	private static final String BIB_OPTIONAL_DONE = "zzzoptionaldone";
	private static final String LBD_OPTIONAL_NONE = "zzzlbdoptionalnone";
	private static final String LBD_OPTIONAL_DONE = "zzzlbdoptionaldone";

    private static final String INVALID_ADMIN_TAG = "badRecord Invalid Xml Doc without <Admin> tag :";
    private static final String INVALID_CDF_TAG = "badRecord Invalid Xml Doc with out <CDFRec> tag :";

	/**
	 * The $CDFRECORD$, $PROCESSID$ and $TRANSACTIONID$ placeholders are filled by wrapCDFinSRW.
	 */
	private static final String SRW_TEMPLATE = "<ns2:updateRequest " +
			"xmlns:ns2=\"http://www.loc.gov/zing/srw/update/\" " +
			"xmlns:srw=\"http://www.loc.gov/zing/srw/\">" +
			"<srw:version>2.0</srw:version>" +
			"<ns2:operation>info:srw/operation/1/update</ns2:operation>" +
			"<srw:record>" +
			"<srw:recordSchema>info:oclc/schema/1/CDFXML</srw:recordSchema>" +
			"<srw:recordPacking>xml</srw:recordPacking>" +
			"<srw:recordData>$CDFRECORD$</srw:recordData></srw:record>" +
			"<srw:extraRequestData>" +
			"<EventInfo>" +
			"<ProcessId>$PROCESSID$</ProcessId>" +
			"<TransactionId>$TRANSACTIONID$</TransactionId></EventInfo>" +
			"</srw:extraRequestData>" +
			"</ns2:updateRequest>";

	/**
	 * Formats the ReplacedDate and ReplacedTime values in the EST5EDT zone, whatever the JVM
	 * default zone is.
	 */
	static class CDFAdminDateFormat {
		// FastDateFormat is thread-safe, so executor threads can share these.
		private static final FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("yyyyMMdd", TimeZone.getTimeZone("EST5EDT"));
		private static final FastDateFormat TIME_FORMATTER = FastDateFormat.getInstance("HHmmss.SSS", TimeZone.getTimeZone("EST5EDT"));
		private static String dateToDateString(Date d) {
			return DATE_FORMATTER.format(d);
		}
		/**
		 * Drops the last two characters, so "142530.123" becomes "142530.1", keeping one
		 * fractional digit.
		 */
		private static String dateToTimeString(Date d) {
			String timeString = TIME_FORMATTER.format(d);
			return timeString.substring(0, timeString.length() - 2);
		}
	}

	/**
	 * Finds the last Admin block with a non-blank ingestOptional and checks its institution
	 * symbol. It then looks for the first token with the bib done prefix and returns whether the
	 * current time is past that date's midnight plus the given hours. Lbd done tokens never match
	 * here.
	 */
	public static boolean isDarkDoneAfterTimeElapsed(String document, int hours, String instSymbol) {
		if(StringUtils.isBlank(document))
			return false;

		String[] admin = StringUtils.substringsBetween(document, "<Admin>", "</Admin>");
		// A document without an Admin block carries no done marker.
		if(admin == null)
			return false;
		String result = null;
		// Starts true, so a blank instSymbol skips the symbol check, and it is recomputed only for
		// Admin blocks that have an ingestOptional.
		boolean symbolMatch = true;
		String ingestOptional = "";

		for(String anAdmin : admin) {
			if(StringUtils.isNotBlank(anAdmin)) {
				result = StringUtils.substringBetween(anAdmin, "<ingestOptional>", "</ingestOptional>");
				if(StringUtils.isNotBlank(result)) {
					ingestOptional = result;
					if(StringUtils.isNotBlank(instSymbol)) {
						symbolMatch = instSymbol.equalsIgnoreCase(StringUtils.substringBetween(anAdmin, "<ingestInstSymbol>", "</ingestInstSymbol>"));
					}
				}
			}
		}
		// Only if its a dark done, for correct institution symbol should this be called. Otherwise there you can just return false
		if(symbolMatch && StringUtils.isNotBlank(ingestOptional)) {
			String[] optionals = StringUtils.split(ingestOptional);
			if(optionals != null && optionals.length > 0) {
				for(String optional : optionals) {
					if(optional.startsWith(BIB_OPTIONAL_DONE)) {
						String doneDate = optional.substring(BIB_OPTIONAL_DONE.length());
						// The suffix digits are split as four for the year, two for the month and
						// the rest for the day. A non-numeric or too short suffix throws, and
						// nothing here catches it.
						int year = Integer.parseInt(doneDate.substring(0,4));
						int month = Integer.parseInt(doneDate.substring(4,6));
						int dayOfMonth = Integer.parseInt(doneDate.substring(6));
						// Calendar months are zero-based, so a month of "03" becomes 2.
						Calendar calendar = new GregorianCalendar(year, month - 1, dayOfMonth);
						calendar.add(Calendar.HOUR, hours);
						return new GregorianCalendar().compareTo(calendar) > 0;
					}
				}
			}
		}
		return false;
	}

    /**
     * Returns the record with its selected Admin block rewritten. It returns null when the record
     * already holds a done marker. It returns the record unchanged when no Admin has an
     * ingestOptional, and it adds a prefix when there is no Admin tag. Split-off bad-record text
     * is always carried along.
     */
    public static String updateAdminToDone(String documents, Boolean doLbd, String date) {
        boolean skipRecord = false;
        String adminOut;
        String document = null;
        String invalidRecord = null;
        boolean invalidXML = false;
        if (checkInvalidRecords(documents)) {
            List<String> docs = recordSplits(documents);
            document = docs.get(0);
            invalidRecord = docs.get(1);
            LOG.info("Bad Record is:" + invalidRecord);
            invalidXML = true;
        } else {
            document = documents;
        }
		if(StringUtils.contains(document, "<Admin>") && StringUtils.contains(document, "</Admin>")) {
            String[] admin = StringUtils.substringsBetween(document, "<Admin>", "</Admin>");
            String result = null;

            // As in isDarkDoneAfterTimeElapsed, the last Admin block with a non-blank
            // ingestOptional is the one rewritten.
            int adminIndex = 0;
            String ingestOptional = "";
            for (int i = 0; i < admin.length; i++) {
                if (StringUtils.isNotBlank(admin[i])) {
                    result = StringUtils.substringBetween(admin[i], "<ingestOptional>", "</ingestOptional>");
                    if (StringUtils.isNotBlank(result)) {
                        ingestOptional = result;
                        adminIndex = i;
                    }
                }
            }
            if (StringUtils.isNotBlank(ingestOptional)) {
                String optionalOut;
                String[] optionals = StringUtils.split(ingestOptional);
                if (optionals != null && optionals.length > 0) {
                    // The new value starts with the done marker plus only the part of date before
                    // its first space, e.g. "yyyyMMdd" from "yyyyMMdd HH:mm:ss".
                    optionalOut = (doLbd ? LBD_OPTIONAL_DONE : BIB_OPTIONAL_DONE) + StringUtils.substringBefore(date, " ");
                    for (int i = 0; i < optionals.length; i++) {
                        // Check if it is zzzoptionalnone/zzzoptionaldone so as to mark it for deletion later
                        if (optionals[i].equals(BIB_OPTIONAL_NONE) || optionals[i].equals(LBD_OPTIONAL_NONE)) {
                            optionals[i] = null;
                        }
                        else if(optionals[i].startsWith(BIB_OPTIONAL_DONE) || optionals[i].startsWith(LBD_OPTIONAL_DONE)) {
                            // An existing done marker of either kind means the record was already
                            // handled; it is later returned as null.
                            skipRecord = true;
                        }
                    }
                    if (!skipRecord) {
                        for (int i = 0; i < optionals.length; i++) {
                            if (optionals[i] != null)
                                optionalOut += " " + optionals[i];
                        }
                    }
                    // String.replace swaps every occurrence of the wrapped old value within this
                    // Admin text.
                    adminOut = admin[adminIndex].replace(wrapStringWithTags(ingestOptional, "ingestOptional"),
                            wrapStringWithTags(optionalOut, "ingestOptional"));

                    Date now;
                    try {
                        // Expects the same "yyyyMMdd HH:mm:ss" shape as the marker date; if it
                        // fails to parse, the current time is used instead.
                        now = new Date(new SimpleDateFormat("yyyyMMdd HH:mm:ss").parse(date).getTime());
                    } catch (ParseException e) {
                        now = new Date(System.currentTimeMillis());
                    }
                    String nowDate = CDFAdminDateFormat.dateToDateString(now);
                    String nowTime = CDFAdminDateFormat.dateToTimeString(now);

                    String replacedDate = StringUtils.substringBetween(adminOut, "<ReplacedDate>", "</ReplacedDate>");
                    String replacedTime = StringUtils.substringBetween(adminOut, "<ReplacedTime>", "</ReplacedTime>");

                    if (replacedTime != null) {
                        adminOut = adminOut.replace(wrapStringWithTags(replacedTime, "ReplacedTime"),
                                wrapStringWithTags(nowTime, "ReplacedTime"));
                    } else {
                        // A missing ReplacedTime is prepended. ReplacedDate is then prepended the
                        // same way, so a newly added date sits before the time.
                        adminOut = wrapStringWithTags(nowTime, "ReplacedTime") + adminOut;
                    }
                    if (replacedDate != null) {
                        adminOut = adminOut.replace(wrapStringWithTags(replacedDate, "ReplacedDate"),
                                wrapStringWithTags(nowDate, "ReplacedDate"));
                    } else {
                        adminOut = wrapStringWithTags(nowDate, "ReplacedDate") + adminOut;
                    }

                    // Matches the Admin block by its full original text, so every identical block
                    // in the document is rewritten.
                    document = document.replace(wrapStringWithTags(admin[adminIndex], "Admin"),
                            wrapStringWithTags(adminOut, "Admin"));
                } else {
                    skipRecord = true;
                }
            }
            if (skipRecord) {
                document = null;
            }
            if (invalidXML) {
                // The bad-record text is appended after a tab, or stands alone when document was
                // set to null above.
                document = document == null ? invalidRecord : document + "\t" + invalidRecord;
            }
            return document;
        }
        else {
			LOG.info("Bad Record without Admin tag:" + document);
            if (invalidXML) {
                document = INVALID_ADMIN_TAG + document + "\t" + invalidRecord;
            }
            else {
                document = INVALID_ADMIN_TAG + document;
            }
            return document;
		}
    }

    /**
     * String.split drops trailing empty strings, so a record ending exactly in </CDFRec> yields
     * one element and counts as valid. It is invalid only when text follows the closing tag.
     */
    public static boolean checkInvalidRecords(String document) {
        String[] docArray = document.split("</CDFRec>");
        if (docArray.length > 1)
            return true;
        return false;
    }

    /**
     * The first element gets its closing tag restored; each later fragment is prefixed with
     * INVALID_CDF_TAG and concatenated with no separator. For example, "A</CDFRec>B</CDFRec>C"
     * gives "A</CDFRec>" and prefix+"B"+prefix+"C".
     */
    public static List<String> recordSplits(String document)
    {
        String[] doc = document.split("</CDFRec>");
        StringBuilder builder = new StringBuilder();
        List<String> docs = new ArrayList<>();
        docs.add(doc[0] + "</CDFRec>");
        for (int i=1; i<doc.length; i++) {
            builder.append(INVALID_CDF_TAG + doc[i]);
        }
        docs.add(builder.toString());
        return docs;
    }

	/**
	 * A null document yields null so that skipped records stay absent. Newlines are stripped from
	 * the whole request, including the embedded record.
	 */
	public static String wrapCDFinSRW(String document, String date) {
		String output = SRW_TEMPLATE;
		if(document != null) {
			output = StringUtils.replace(output, "$PROCESSID$", "bibingest_dark_to_done");
			output = StringUtils.replace(output, "$TRANSACTIONID$", date);
			output = StringUtils.replace(output, "$CDFRECORD$", document);
            output = output.replace("\n", "");
		} else {
			output = null;
		}
		return output;
	}

    private static String wrapStringWithTags(String input, String tagName) {
        return "<" + tagName + ">" + input + "</" + tagName + ">";
    }

    /**
     * Prepends an opening <CDFRec> and strips line-break characters from the given text.
     */
    public static String removeCDFInvalidCharacter(String document) {
        String output = "<CDFRec>";
        output += document.replace("\n", "").replace("\r","").replace("\n\r","").replace("\r\n","");
        return output;

    }

	public static boolean isRecordStartsWithBadRecord(String doc) {
		if(doc.startsWith("badRecord"))
			return true;
			return false;
	}

	/**
	 * A document that starts with "badRecord" gives an empty first element.
	 */
	public static List<String> listOfBadRecords(String doc) {
		return  Arrays.asList(doc.split("badRecord"));
	}
	/**
	 * Trailing empty pieces are dropped by split, so a "badRecord" that appears only at the very
	 * end returns false. One at the start returns true.
	 */
	public static boolean isRecordContainsBadRecord(String doc) {
		if(doc.split("badRecord").length > 1)
			return true;
			return false;
		}

		/**
		 * Unlike listOfBadRecords, returns a modifiable list.
		 */
		public static List<String> listOfRecords(String doc) {
		   return new ArrayList<String>(Arrays.asList(doc.split("badRecord")));
		}

    /**
     * Writes a two-line header, then one line per accumulator. A null accumulator writes an empty
     * line, and an unnamed one writes "Counter:  0".
     */
    public static void writeCountReport(List<Accumulator<Integer>> accumulatorList, String basePath) {
        BufferedWriter bufferedWriter = HDFSFileWritter.getWriter(basePath + "/countOutput/job-report.txt");
        HDFSFileWritter.write(bufferedWriter, "Job Count Totals");
        HDFSFileWritter.write(bufferedWriter, "================");
        for (Accumulator<Integer> accumulator : accumulatorList) {
            String out = "";
            if (accumulator != null) {
                String countName = "Counter";
                int count = 0;
                if (accumulator != null && accumulator.name().isDefined()) {
                    countName = accumulator.name().get();
                    count = accumulator.value();
                }
                // reported as half of the accumulated value
                out = countName + ":  " + Integer.toString(count / 2);
            }
            HDFSFileWritter.write(bufferedWriter, out);
        }
        HDFSFileWritter.close(bufferedWriter);
    }

}
