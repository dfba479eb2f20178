/*
 * Reads a suggested bolus calculation history record in the fixed order of the assignments: eight
 * little-endian 32-bit insulin amounts, then six unsigned little-endian 16-bit calculation inputs.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class SuggestedCalcLogRecordDetails extends HistoryLogRecord {
    /**
     * Insulin amounts are in units of 0.01 U.
     */
    private long correctionDelivered;
    private long carbBolusDelivered;
    private long correctionProgrammed;
    private long carbBolusProgrammed;
    /**
     * Only the suggested correction is signed and held in an int, so it can be negative. The other
     * 32-bit amounts are unsigned and kept in longs.
     */
    private int correctionSuggested;
    private long carbBolusSuggested;
    private long correctionIob;
    private long mealIob;
    private int correctionFactor;
    private int currentBg;
    private int targetBg;
    private int bgCorrectionThreshold;
    private int carbGrams;
    private int icRatio;

    public SuggestedCalcLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags);
        // The order of these reads is the payload layout, so reordering the assignments changes
        // which bytes each field gets.
        this.correctionDelivered = ibf.nextUnsignedLEInt();
        this.carbBolusDelivered = ibf.nextUnsignedLEInt();
        this.correctionProgrammed = ibf.nextUnsignedLEInt();
        this.carbBolusProgrammed = ibf.nextUnsignedLEInt();
        // For example, bytes FF FF FF FF give -1 here, whereas an unsigned read would give
        // 4294967295.
        this.correctionSuggested = ibf.nextSignedLEInt();
        this.carbBolusSuggested = ibf.nextUnsignedLEInt();
        this.correctionIob = ibf.nextUnsignedLEInt();
        this.mealIob = ibf.nextUnsignedLEInt();
        this.correctionFactor = ibf.nextUnsignedLEShort();
        this.currentBg = ibf.nextUnsignedLEShort();
        this.targetBg = ibf.nextUnsignedLEShort();
        this.bgCorrectionThreshold = ibf.nextUnsignedLEShort();
        this.carbGrams = ibf.nextUnsignedLEShort();
        this.icRatio = ibf.nextUnsignedLEShort();
    }
}
