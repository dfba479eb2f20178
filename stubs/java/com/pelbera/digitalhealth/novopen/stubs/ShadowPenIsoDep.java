// Stand-in (stubs/) for the phone's NFC link to a tapped pen under Robolectric.
package com.pelbera.digitalhealth.novopen.stubs;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's NFC link under Robolectric: a Robolectric shadow of {@link IsoDep}
 * (register it with {@code @Config(shadows = ShadowPenIsoDep.class)}) that hands each
 * {@code transceive} to the {@link StandInPen} whose tag the IsoDep was made for, and
 * {@link #tagOf(StandInPen)}, the tag with ISO_DEP that the reader reports when that pen is tapped.
 */
@Implements(IsoDep.class)
public class ShadowPenIsoDep extends ShadowIsoDep {

    private static final Map<String, StandInPen> PENS = new ConcurrentHashMap<>();

    private StandInPen pen;

    /** The tag of a tapped pen: its id is the pen's system id, its technology ISO_DEP. */
    public static Tag tagOf(StandInPen pen) {
        byte[] id = ByteBuffer.allocate(8).putLong(pen.getSystemId()).array();
        PENS.put(Arrays.toString(id), pen);
        return Tag.createMockTag(id, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
    }

    @Implementation
    protected void __constructor__(Tag tag) {
        pen = PENS.get(Arrays.toString(tag.getId()));
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        // Unlike IsoDep, which throws IllegalStateException before connect(), this answers without
        // a connection.
        return pen.transceive(apdu);
    }
}
