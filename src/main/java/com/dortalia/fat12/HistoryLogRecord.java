package com.dortalia.fat12;

import java.util.EnumSet;

/**
 * Details of a history log record; every history record carries these flags.
 */
public class HistoryLogRecord {
    public enum Flag {
        CARRY_OVER(0x01),
        NEW_DAY(0x02),
        IN_PROGRESS(0x04),
        END_DAY(0x08),
        UNCONFIRMED(0x10),
        REVERSE_CORRECTION(0x100),
        MAX_BOLUS(0x200);

        private final int bit;

        Flag(int bit) {
            this.bit = bit;
        }

        /**
         * The flags whose bits are set; other bits are dropped.
         */
        public static EnumSet<Flag> of(int bits) {
            EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
            // Bits with no flag, such as 0x20 or 0x80000000, are dropped; of(0x0C) gives
            // IN_PROGRESS and END_DAY.
            for (Flag flag : values()) {
                if ((bits & flag.bit) != 0) flags.add(flag);
            }
            return flags;
        }
    }

    private EnumSet<Flag> flags;

    public HistoryLogRecord(EnumSet<Flag> flags) {
        this.flags = flags;
    }
}
