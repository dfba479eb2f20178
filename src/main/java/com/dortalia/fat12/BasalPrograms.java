/*
 * Turns a record into a map from program index to program name and keeps the enabled index. The
 * record holds three nextUnsignedBEShort values (program count, enabled index, name length), then
 * that many index and fixed-length name pairs.
 */
package com.dortalia.fat12;

import java.util.HashMap;
import java.util.Map;

public class BasalPrograms {
    private Map<Integer, String> basalPrograms = new HashMap<>();
    private Integer enabledIndex;
    public BasalPrograms(IBFRecord record) {
        // With no iterator the map stays empty and enabledIndex stays null.
        if(record.iterator() == null) return;
        IBFRecord.Iterator i = record.iterator();
        Integer limit = i.nextUnsignedBEShort();
        enabledIndex =  i.nextUnsignedBEShort();
        Integer len = i.nextUnsignedBEShort();

        Integer idx;
        String name;
        for(int n = 0; n < limit; n++) {
            idx = i.nextUnsignedBEShort();
            name = i.nextString(len);
            // A repeated index replaces the earlier name.
            basalPrograms.put(idx, name);
        }
    }

    public String name(Integer index) {
        // Gives null for an index that was not in the record.
        return basalPrograms.get(index);
    }

    public Integer enabledIndex() {
        return enabledIndex;
    }
}
