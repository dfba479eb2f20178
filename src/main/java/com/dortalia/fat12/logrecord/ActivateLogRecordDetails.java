/*
 * Reads the payload of a pod activation history record from the shared iterator in a fixed order:
 * two big-endian 16-bit numbers, then two version values, each read by IBF.Version.ofBytes.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.IBF;
import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class ActivateLogRecordDetails extends HistoryLogRecord {
    private int lotNumber;
    private int serialNumber;
    private IBF.Version podVersion;
    private IBF.Version interlockVersion;

    /**
     * Lot and serial number are big-endian, unlike the other history details.
     */
    public ActivateLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags);
        this.lotNumber = ibf.nextUnsignedBEShort();
        this.serialNumber = ibf.nextUnsignedBEShort();
        // The pod version is read first and the interlock version second, so swapping these calls
        // would swap the fields.
        this.podVersion = IBF.Version.ofBytes(ibf);
        this.interlockVersion = IBF.Version.ofBytes(ibf);
    }
}
