/*
 * Represents one pen dose record and converts it to and from a 12-byte layout: four bytes of
 * seconds since the pen's clock started, four bytes of insulin, two bytes of status reporter flags
 * and two bytes of pen status flags, all big-endian. fromByteArray derives the dose time from a
 * start date plus those seconds, and matches lets the parser recognise records already known. Both
 * flag fields are kept raw and decoded on demand through PenStatus and StatusReporter.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import com.pelbera.digitalhealth.novopen.sdk.Dose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class DoseEntry implements Dose {

    public static final long serialVersionUID = 1L;
    private static final Set<PenStatus> VALID_PEN_STATUS = new HashSet<>(Collections.singleton(PenStatus.VALID));
    /**
     * Insulin marker for a record without an amount; fromByteArray maps it to Float.NaN and
     * toByteArray writes it back for NaN units.
     */
    static final ByteArray NaN = ByteArray.of(0, 127, 255, 255);

    private final int secondsSinceInternalClockStart;
    private final float units;
    private final int penStatus;
    private final int statusReporter;
    private final Date synchronizedDate;
    /**
     * Not final because the parser rewrites it for error records; since equals and hashCode
     * include it, an entry should not change while stored in a hash-based collection.
     */
    private Date doseTime;

    public DoseEntry(int secondsSinceInternalClockStart, float units, int penStatus, int statusReporter, Date doseTime, Date synchronizedDate) {
        this.secondsSinceInternalClockStart = secondsSinceInternalClockStart;
        this.units = units;
        this.penStatus = penStatus;
        this.statusReporter = statusReporter;
        this.doseTime = doseTime;
        this.synchronizedDate = synchronizedDate;
    }

    @Override
    public int getPenStatusBitFlag() {
        return penStatus;
    }

    @Override
    public int getStatusReporterBitFlag() {
        return statusReporter;
    }

    @Override
    public Date getSynchronizedDate() {
        return synchronizedDate;
    }

    @Override
    public Set<PenStatus> getPenStatus() {
        return PenStatus.fromBitFlag(penStatus);
    }

    @Override
    public Set<StatusReporter> getStatusReporter() {
        return StatusReporter.fromBitFlag(statusReporter);
    }

    @Override
    public boolean isValid() {
        // True only when the decoded statuses form exactly the single-element set holding VALID.
        return VALID_PEN_STATUS.equals(getPenStatus());
    }

    @Override
    public Date getDoseTime() {
        return doseTime;
    }

    @Override
    public int getSecondsSinceInternalClockStart() {
        return secondsSinceInternalClockStart;
    }

    @Override
    public float getUnits() {
        return units;
    }

    DoseEntry setDoseTime(Date doseTime) {
        this.doseTime = doseTime;
        return this;
    }

    /**
     * Holds only when exactly one status is decoded and that status is marked as a dose log error
     * status.
     */
    boolean isDoseLogErrorDose() {
        final List<PenStatus> penStatuses = new ArrayList<>(getPenStatus());
        return penStatuses.size() == 1
                && penStatuses.get(0).isDoseLogErrorStatus;
    }

    boolean isRecoverableOrCrcError() {
        return PenStatus.ST_RECOVERABLE_ERR.isSetIn(penStatus)
                || PenStatus.ST_CRC_CORRUPTED.isSetIn(penStatus);
    }

    /**
     * Float.equals treats NaN as equal to NaN, unlike ==, so NaN units can match; otherwise
     * seconds, units and pen status must all agree, while reporter flags and dates are ignored.
     */
    boolean matches(Dose dose) {
        if (dose == null) {
            return false;
        }
        //recoverable error with NaN units: only the timestamp is compared
        if (PenStatus.ST_RECOVERABLE_ERR.isSetIn(getPenStatusBitFlag())
                && Float.valueOf(getUnits()).equals(Float.NaN)) {
            return dose.getSecondsSinceInternalClockStart() == getSecondsSinceInternalClockStart();
        }
        return dose.getSecondsSinceInternalClockStart() == getSecondsSinceInternalClockStart()
                && Float.valueOf(dose.getUnits()).equals(getUnits())
                && dose.getPenStatusBitFlag() == getPenStatusBitFlag();
    }

    @Override
    public String toString() {
        return "\nDoseEntry{" +
                "\n secondsSinceInternalClockStart=" + secondsSinceInternalClockStart +
                "\n units=" + units +
                "\n penStatus=" + penStatus +
                "\n statusReporter=" + statusReporter +
                "\n doseTime=" + doseTime +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DoseEntry doseEntry = (DoseEntry) o;
        // synchronizedDate is left out, and hashCode uses the same five fields.
        return secondsSinceInternalClockStart == doseEntry.secondsSinceInternalClockStart
                && Float.compare(doseEntry.units, units) == 0
                && penStatus == doseEntry.penStatus
                && statusReporter == doseEntry.statusReporter
                && Objects.equals(doseTime, doseEntry.doseTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(secondsSinceInternalClockStart, doseTime, units, penStatus, statusReporter);
    }

    /**
     * offset is the time the pen clock started. Example: 3600 seconds with insulin FF 00 00 7D
     * gives 12.5 units and a dose one hour after offset.
     */
    public static DoseEntry fromByteArray(Date offset, ByteArray byteArray, Date synchronizedDate) {
        ByteArrayReader byteArrayReader = new ByteArrayReader(byteArray);
        final int secondsSinceClockStart = byteArrayReader.readUInt32();
        ByteArray insulin = byteArrayReader.copyOfRange(4);
        // Only the last two insulin bytes carry the amount, in tenths of a unit.
        final float units = NaN.equals(insulin) ? Float.NaN : insulin.copyOfRange(2).asBigEndian() / 10f;
        final int statusReporter = byteArrayReader.readUInt16();
        final int penStatus = byteArrayReader.readUInt16();
        // The 1000L keeps the multiplication in long; in int it would overflow after about 24.8
        // days of seconds.
        final Date doseDate = new Date(offset.getTime() + (secondsSinceClockStart * 1000L));
        return new DoseEntry(secondsSinceClockStart, units, penStatus, statusReporter, doseDate, synchronizedDate);
    }

    public ByteArray toByteArray() {
        // Non-NaN units are written as FF 00 plus tenths truncated to int, so 12.5 becomes FF 00
        // 00 7D, which fromByteArray reads back.
        ByteArray insulin = Float.isNaN(getUnits()) ? NaN :
                ByteArray.of(0xFF, 0x00)
                        .concat(ByteArray.toBigEndian((int) (getUnits() * 10), 2));
        return ByteArray.toBigEndian(getSecondsSinceInternalClockStart(), 4)
                .concat(insulin)
                .concat(ByteArray.toBigEndian(getStatusReporterBitFlag(), 2)
                        .concat(ByteArray.toBigEndian(getPenStatusBitFlag(), 2)));
    }

}
