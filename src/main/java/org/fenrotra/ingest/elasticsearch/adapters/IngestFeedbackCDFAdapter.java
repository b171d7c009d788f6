/*
 * Turns a record document, parsed into path/value pairs, into JSON summaries of its fields. It
 * builds one object per text value, a count of values per field or field_subfield tag, that same
 * count as an array, and a per-field occurrence count. The constructor parses and builds once, and
 * the getters return the built objects. Those objects stay null when the document is blank.
 */
package org.fenrotra.ingest.elasticsearch.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.fenrotra.ingest.util.parsers.RegexXMLParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngestFeedbackCDFAdapter implements Serializable {

  private static final Logger LOG = LoggerFactory.getLogger(IngestFeedbackCDFAdapter.class);
	
  private static final long serialVersionUID = 1L;
	
  /**
   * Finds a bracketed position such as [2] in a path segment.
   */
  private static Pattern counterPattern = Pattern.compile("\\[(\\d+)\\]");
  
  private JsonArray jsonTagArray = null;
  private JsonObject jsonTagCount = null;
  private JsonArray jsonTagCountArray = null;
  private JsonObject jsonFieldCount = null;
  
  public IngestFeedbackCDFAdapter() {}
  
  public IngestFeedbackCDFAdapter(String document) {

    if (StringUtils.isNotBlank(document)) {
      try {
        ArrayList<Map.Entry<String, String>> parsedRecord = new RegexXMLParser().parse(document);

        // buildJsonElements replaces all four fields before its loop, so a failure partway leaves
        // them partly filled rather than null.
        buildJsonElements(parsedRecord);
      } catch (Exception e) {
        LOG.info("Error processing document: " + document);
        LOG.info("The Exception: {}", e);
      }
    }
  }
	
  protected void buildJsonElements(ArrayList<Map.Entry<String, String>> parsedRecord){

    jsonTagArray = new JsonArray();
	 
    jsonTagCount = new JsonObject();
    jsonTagCountArray = new JsonArray();
    jsonFieldCount = new JsonObject();

    for (Map.Entry<String, String> entry : parsedRecord){ 
      
      if ( (entry.getKey() != null) && (entry.getKey().endsWith("text()")) 
          && !StringUtils.contains(entry.getKey(), "/Admin/")) {

        // StringUtils.split drops empty tokens, so a leading "/" adds no segment. The second
        // segment is the field, with a leading "c" and then a leading "v" removed.
        String[] keyArray = StringUtils.split(entry.getKey(), "/");
        if (keyArray.length >= 3){	
          String field = StringUtils.removeStart(StringUtils.removeStart(keyArray[1], "c"), "v");
          String simpleTag = field;
					
          Matcher m = counterPattern.matcher(field);
          boolean fieldIsIndexed = m.find();
          if(fieldIsIndexed){
						
            simpleTag = field.substring(0, field.indexOf("["));
            // The number inside the brackets plus one is stored, and a later entry for the same
            // field overwrites an earlier one; for example, "245[1]" gives tag 245 and a count of
            // 2.
            int count = Integer.valueOf(field.substring(field.indexOf("[") + 1, field.length() -1));
            jsonFieldCount.addProperty(simpleTag, count + 1);
          }else{
            jsonFieldCount.addProperty(field, 1);
          }
          JsonObject jo = new JsonObject();
          jo.addProperty("field", simpleTag);

          String countTag = simpleTag;
          // Only paths of exactly five segments carry a subfield, taken from the third segment
          // with its "s" and bracket index removed; for example, segments r, v245[1], sa[0], x and
          // text() give countTag 245_a.
          if (keyArray.length == 5){
            String subfield = StringUtils.removeStart(keyArray[2], "s");
            String simpleSubfieldTag = subfield;
						
            Matcher m1 = counterPattern.matcher(subfield);
            boolean subfieldIsIndex = m1.find();
            if(subfieldIsIndex){
              simpleSubfieldTag = subfield.substring(0, subfield.indexOf("["));
            }
						
            countTag = simpleTag + "_" + simpleSubfieldTag;
						
            jo.addProperty("subfield", simpleTag + "_" + simpleSubfieldTag);
          }
          jo.addProperty("value", entry.getValue());
					
          jsonTagArray.add(jo);
          // Counts the values per countTag, adding one for each matching entry.
          JsonElement jse = jsonTagCount.get(countTag);					
          if (jse == null){
            jsonTagCount.addProperty(countTag, 1);
          }else{
            int count = jse.getAsInt()+1;
            jsonTagCount.addProperty(countTag, count);
          }
        }
      }
    }

    // Copies each tag count into the array form, as one object holding field_subfield and count.
    for (Map.Entry<String, JsonElement> entry : jsonTagCount.entrySet()) {
      JsonObject jo = new JsonObject();			
      jo.addProperty("field_subfield", entry.getKey());
      jo.add("count", entry.getValue());
      jsonTagCountArray.add(jo);
    }
	} // end buildJsonElements()

  public JsonArray getJsonTagArray(){
    return jsonTagArray;
  }

  public JsonObject getJsonTagCount(){
    return jsonTagCount;
  }

  public JsonArray getJsonTagCountArray(){
    return jsonTagCountArray;
  }

  public JsonObject getJsonFieldCount(){
    return jsonFieldCount;
  }
}
