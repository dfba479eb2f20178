package com.dortalia.fat12;

/**
 * A time of day as the file stores it: seconds, minutes and hours as single bytes, then one pad
 * byte.
 */
public class IBFTime extends Time {
    public IBFTime(IBFRecord.Iterator ibf) {
        // The fields are set after super because the file stores seconds first. The pad byte is
        // skipped so the next field starts after all four bytes.
        super(0, 0, 0);
        second = ibf.nextUnsignedByte();
        minute = ibf.nextUnsignedByte();
        hour = ibf.nextUnsignedByte();
        ibf.skip(1);
    }
}
