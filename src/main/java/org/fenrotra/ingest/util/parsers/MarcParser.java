/*
 * Reads the first record from binary MARC bytes with marc4j and flattens it into path/value
 * entries for the leader, the control fields and each data-field subfield. Keys are the tag, plus
 * the indicators when full is true, plus the subfield code. stackCounter counts every key, so the
 * second and later copies get "[1]", "[2]" and so on. Two passes after the walk rename the first
 * copy of any repeated key with "[0]". The no-argument constructor sets full; the String
 * constructor clears it and ignores its argument.
 */
package org.fenrotra.ingest.util.parsers;

import java.io.ByteArrayInputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.marc4j.MarcStreamReader;
import org.marc4j.marc.ControlField;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Leader;
import org.marc4j.marc.Record;
import org.marc4j.marc.Subfield;

/**
 * Parser for MARC files
 */
public class MarcParser implements FlattenerParser {

    private boolean full = true;

    public MarcParser() {
        full = true;
    }
    public MarcParser(String attrTags) {
        full = false;
    }

    public ArrayList<Map.Entry<String, String>> parse(byte[] source) {
        // Only the first record in the stream is read; any later records in the bytes are ignored.
        Record delegate = (new MarcStreamReader(new ByteArrayInputStream(source))).next();
        ArrayList<Map.Entry<String, String>> ret = new ArrayList<Map.Entry<String, String>>();
        HashMap<String, Integer> stackCounter = new HashMap<String, Integer>();

        // handle leader
        Leader l = delegate.getLeader();
        // The leader is stored once, as its marshalled string, under the key "leader".
        ret.add(new AbstractMap.SimpleEntry("leader", l.marshal()));

        // handle control fields
        for (ControlField cf : delegate.getControlFields()){
            String tag = cf.getTag();
            String data = cf.getData();
            String indexStr;
            String path = tag;
            // The first copy of a tag gets no suffix, the second "[1]" and the third "[2]",
            // because the counter before increment is used as the index.
            Integer counter = stackCounter.get(path);
            if(counter == null){
                stackCounter.put(path, new Integer(1));
                indexStr = "";
            } else {
                stackCounter.put(path, new Integer(counter + 1));
                indexStr = new StringBuilder("[").append(counter).append("]").toString();
            }
            // Tags starting with "00" are stored as they are; any other control tag gets a
            // "_MISSING" suffix on its key, while its counter key stays the bare tag.
            if (tag.startsWith("00")){
                ret.add(new AbstractMap.SimpleEntry(path + indexStr, data));
            } else {
                ret.add(new AbstractMap.SimpleEntry(path + indexStr + "_MISSING", data));
            }
        }

        // handle data fields
        for (DataField df : delegate.getDataFields()) {
            String tag = df.getTag();
            // A blank indicator is spelled "blank", so a 245 field with indicators '1' and ' ' has
            // full path "245_1_blank".
            String ind1 = df.getIndicator1()==' '?"blank":String.valueOf(df.getIndicator1());
            String ind2 = df.getIndicator2()==' '?"blank":String.valueOf(df.getIndicator2());
            String indexStr = "";
            // In full mode the same tag with different indicators is counted separately, so the
            // repeat index is per tag and indicator pair.
            String path = full ? tag + "_" + ind1 + "_" + ind2 : tag;
            Integer counter = stackCounter.get(path);
            if(counter == null){
                stackCounter.put(path, new Integer(1));
            } else {
                stackCounter.put(path, new Integer(counter + 1));
                indexStr = new StringBuilder("[").append(counter).append("]").toString();
            }
            // read in every subfield
            for (Subfield sf : df.getSubfields()) {
                char code = sf.getCode();
                // The subfield path includes the field's repeat index, so each repetition counts
                // its own subfields. With full false, the second 650 $a is "650[1]_a".
                String pathSub = full ? tag + indexStr + "_" + ind1 + "_" + ind2 + "_" + code : tag + indexStr + "_" + code;
                String indexStrSub = "";

                // Repeated codes within one field are counted too; two $a in a 245 field give
                // "245_a" and "245_a[1]" when full is false.
                Integer counterSub = stackCounter.get(pathSub);
                if(counterSub == null){
                    stackCounter.put(pathSub, new Integer(1));
                } else {
                    stackCounter.put(pathSub, new Integer(counterSub + 1));
                    indexStrSub = new StringBuilder("[").append(counterSub).append("]").toString();
                }
                String data = sf.getData();
                ret.add(new AbstractMap.SimpleEntry(pathSub + indexStrSub, data));
            }
        }

        // rename if not first
        for (Map.Entry<String, Integer> counterEntry:stackCounter.entrySet()) {
            // First pass: a counted key that contains '_' and was seen more than once has its
            // unsuffixed first entry renamed, so "245_a" becomes "245_a[0]". This pass must run
            // before the next one, which rewrites keys so they no longer match exactly.
            if(counterEntry.getKey().indexOf('_') >  -1 && counterEntry.getValue() > 1) {
                for (int i = 0; i < ret.size(); i++) {
                    Map.Entry<String, String> path = ret.get(i);
                    if(path.getKey().equals(counterEntry.getKey())) {
                        ret.set(i, new AbstractMap.SimpleEntry<String, String>(path.getKey() + "[0]", path.getValue()));
                    }
                }
            }
        }

        // rename if not first with no indicator
        for (Map.Entry<String, Integer> counterEntry:stackCounter.entrySet()) {
            // Second pass: keys without '_' are control tags and, in non-full mode, bare field
            // tags. Entries starting with that tag and "_" get "[0]" inserted before the first
            // '_', so "650_a" becomes "650[0]_a" and "650_a[0]" becomes "650[0]_a[0]". A non-"00"
            // control entry such as "ABC_MISSING" becomes "ABC[0]_MISSING".
            if(counterEntry.getKey().indexOf('_') <  0 && counterEntry.getValue() > 1) {
                for (int i = 0; i < ret.size(); i++) {
                    Map.Entry<String, String> paths = ret.get(i);
                    if(paths.getKey().startsWith( counterEntry.getKey() + "_" )) {
                        ret.set(i, new AbstractMap.SimpleEntry<String, String>(new StringBuffer(paths.getKey()).insert(paths.getKey().indexOf('_'),"[0]").toString(), paths.getValue()));
                    }
                }
            }
        }
        return ret;
    }

}
