/*
 * Counts occurrences per string key: increment starts an absent key at 1 and adds one to a present
 * key.
 */
package org.fenrotra.ingest.util;

import java.util.HashMap;

public class CustomCountHashMap extends HashMap<String, Integer> {

    public void increment(String key){
        if(containsKey(key)){
            put(key, get(key) + 1);
        }
        else{
            put(key, 1);
        }
    }
}
