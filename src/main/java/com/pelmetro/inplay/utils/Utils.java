/*
 * Small generic helpers: an int parse that returns null instead of throwing, and a positional
 * insert into a LinkedHashMap's order.
 */
package com.pelmetro.inplay.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Utils {

    /**
     * Null, empty, non-numeric or out-of-range input yields null after the stack trace is printed.
     */
    public static Integer parseInt(String value) {
        Integer ret;
        try {
            ret = Integer.parseInt(value);
        }
        catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Inserts the key at position index by moving every entry from index onward behind it.
     * Example: with a,b,c, index 1 and key x, b and c are collected, x goes to the end, then b and
     * c are removed and re-put, giving a,x,b,c. A null map, an existing key or a negative index
     * does nothing, as does any index not below the size, except 0 on an empty map.
     */
    public static <K, V> void addToMap(LinkedHashMap<K, V> hashMap, int index, K key, V value) {
        if(hashMap != null && !hashMap.containsKey(key) && index >= 0) {
            if(hashMap.isEmpty() && index == 0) {
                hashMap.put(key, value);
            } else if(index < hashMap.size()) {
                ArrayList<Map.Entry<K, V>> entriesToBeMoved = new ArrayList<>();
                int j = 0;
                for(Map.Entry<K, V> entry : hashMap.entrySet()) {
                    if(j >= index) {
                        entriesToBeMoved.add(entry);
                    }
                    ++j;
                }

                hashMap.put(key, value);

                // Re-insert the trailing entries so they come after the new one
                Map.Entry<K, V> entry;
                for(j = 0; j < entriesToBeMoved.size(); ++j) {
                    entry = entriesToBeMoved.get(j);
                    // The remove is needed because put on an existing key keeps its old place in
                    // an insertion-ordered LinkedHashMap.
                    hashMap.remove(entry.getKey());
                    hashMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
