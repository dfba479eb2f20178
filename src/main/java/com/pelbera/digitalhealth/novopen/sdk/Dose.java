package com.pelbera.digitalhealth.novopen.sdk;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A single dose that has been recorded by a Novo pen including metadata
 * related to the pen's status and the time of dose event.
 *
 */
public interface Dose extends Serializable {

    /**
     * Gets the dose's units data
     * @return the units dial from a floating precision value
     */
    float getUnits();

    /**
     * Doses will be marked as invalid if at least one ErrorBit has been set in the corresponding CurrentStatus byte of the dose
     * @return false if a dose own ErrorBit is set
     */
    boolean isValid();

    /**
     * Gets the date/time when the dose was taken.
     * @return time of injection, according to the best knowledge of this dose
     */
    Date getSynchronizedDate();

    /**
     * Sensor generated Date - see {@link #getSynchronizedDate()} for further checks against RTC
     * @return time of injection, according to the pen's internal clock
     */
    Date getDoseTime();

    enum PenStatus {
        VALID(0),

        ST_WARNING_EOL((1 << 0)),

        /**
         * The pen has detected a hardware malfunction.
         */
        ST_SENSOR_ERR((1 << 1)),

        ST_INTERRUPTED_DOSE((1 << 2)),

        ST_RECOVERABLE_ERR((1 << 3)),

        /**
         * The pen is broken.
         */
        ST_UNRECOVERABLE_ERR((1 << 4), true),

        ST_BIG_DOSE((1 << 5)),

        /**
         * Bits 6 and 7 have no constant and are dropped by fromBitFlag.
         */
        ST_CRC_CORRUPTED((1 << 8)),

        /**
         * The pen is expired.
         */
        ST_EXP_END_OF_LIFE((1 << 9), true),

        ST_DOSE_IN_PROGRESS((1 << 10), true);

        public final int bitFlag;
        /**
         * Set for ST_UNRECOVERABLE_ERR, ST_EXP_END_OF_LIFE and ST_DOSE_IN_PROGRESS only.
         */
        public final boolean isDoseLogErrorStatus;

        PenStatus(int bitFlag) {
            this(bitFlag, false);
        }

        PenStatus(int bitFlag, boolean isDoseLogErrorStatus) {
            this.bitFlag = bitFlag;
            this.isDoseLogErrorStatus = isDoseLogErrorStatus;
        }

        /**
         * True only when every bit of this flag is set; for VALID the flag is 0, so it is true for
         * every status.
         */
        public boolean isSetIn(int status) {
            return (status & bitFlag) == bitFlag;
        }

        // Map bit flag to PenStatus
        public static Set<PenStatus> fromBitFlag(int bitFlag) {
            // When encountering a Valid pen, only that status is returned:
            if (bitFlag == 0) {
                // Returns a mutable set, the same kind as the nonzero case, so callers may modify
                // either result.
                return new HashSet<>(Collections.singletonList(VALID));
            }

            Set<PenStatus> result = new HashSet<>();
            for (PenStatus status: PenStatus.values()) {
                // VALID is skipped here because a zero flag would match every status.
                if (status.bitFlag != 0 && status.isSetIn(bitFlag)) {
                    result.add(status);
                }
            }

            return result;
        }
    }

    enum StatusReporter {

        /**
         * A not detailed error in the monitor caused the logged dose to be discarded. Other logged doses have not been affected.
         */
        MONITOR_INOPERABLE (1 << 5),

        /**
         * The medication course has been completed in accordance with the physician prescription.
         * The number of days of treatment is encoded in the dose value and represents how many days of treatment has been dispensed.
         */
        MEDICATION_COURSE_COMPLETE(1 << 11, true),

        /**
         * Measured medication dispense is outside the target tolerance interval defined by the manufacture specification.
         */
        MEDICATION_NOT_DISPENSED_AS_EXPECTED(1 << 15),

        /**
         * The medication administration is not dispensed based on the Novo medication instructions.
         */
        MEDICATION_TAKEN_INCORRECTLY (1 << 10);

        public final int bitFlag;
        /**
         * Only MEDICATION_COURSE_COMPLETE sets this; its dose value carries a day count, not
         * units.
         */
        public final boolean hasDoseValue;

        StatusReporter(int bitFlag) {
            this(bitFlag, false);
        }

        StatusReporter(int bitFlag, boolean hasDoseValue) {
            this.bitFlag = bitFlag;
            this.hasDoseValue = hasDoseValue;
        }

        /**
         * Unlike PenStatus, zero yields an empty set, and bits matching no constant are ignored.
         */
        public static Set<StatusReporter> fromBitFlag(int bitFlag) {
            Set<StatusReporter> result = new HashSet<>();
            for (StatusReporter status: StatusReporter.values()) {
                if ((status.bitFlag & bitFlag) == status.bitFlag) {
                    result.add(status);
                }
            }
            return result;
        }
    }

    int getSecondsSinceInternalClockStart();

    Set<PenStatus> getPenStatus();

    Set<StatusReporter> getStatusReporter();

    /**
     * Returns the pen status of this dose as a binary representation of the method {@link #getPenStatus()}
     * @return pen status as int 32-bit bit sequence
     */
    int getPenStatusBitFlag();

    /**
     * Returns the status reporter codes of this dose as a binary representation of the method {@link #getStatusReporter()}
     * @return status bits as int 32-bit bit sequence
     */
    int getStatusReporterBitFlag();
}
