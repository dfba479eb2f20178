/*
 * Maps between a single flag byte and a list of event tags, and renders such a list as text. Each
 * tag except NO_TAG owns one bit. NO_TAG stands for an empty byte: toFlags never sets it, and
 * fromFlags only returns it when the byte is zero.
 */
package com.fenvevik.devicesync.enumeration;

import java.util.ArrayList;

/*
 * Event Tags
 *
 * EventTag enum internally represents flags.
 */

public enum EventTag {
    NO_TAG(0, (byte)0b11111111),
    CARBS(1, (byte)0b00000001),
    STRESS(2, (byte)0b00000010),
    ILLNESS(3, (byte)0b00000100),
    MEDICINE(4, (byte)0b00001000),
    EXERCISE(5, (byte)0b00010000),
    MOOD(6, (byte)0b00100000),
    GLUCOSE(7, (byte)0b01000000),
    INSULIN(8, (byte)0b10000000);

    private byte flagBits;

    EventTag(int id, byte flagBits) {
        this.flagBits = flagBits;
    }

    public static String toDisplayString(ArrayList<EventTag> eventTags) {
        StringBuilder retVal = new StringBuilder(50);
        // An empty list, or any list holding NO_TAG, prints only NO_TAG. Otherwise names follow
        // enum order, so [ILLNESS, CARBS] gives "CARBS, ILLNESS".
        if ((eventTags.isEmpty()) || (eventTags.contains(NO_TAG))) {
            retVal.append(NO_TAG.name());
        }
        else {
            for (EventTag et : EventTag.values()) {
                if ((et == NO_TAG) || (!eventTags.contains(et))) continue;
                if (retVal.length() == 0) {
                    retVal.append(et.name());
                }
                else {
                    retVal.append(", ").append(et.name());
                }
            }
        }

        return retVal.toString();
    }

    public static ArrayList<EventTag> fromFlags(byte flags) {
        ArrayList<EventTag> eventTags = new ArrayList<>();
        for (EventTag et : EventTag.values()) {
            // NO_TAG comes first in values(), so a zero byte yields just [NO_TAG] and stops the
            // loop. A byte of 0b00000101 yields [CARBS, ILLNESS].
            if ((et == NO_TAG) && (flags == 0)) {
                eventTags.add(et);
                break;
            }
            else if (et == NO_TAG) {
                continue;
            }

            if ((flags & et.flagBits) ==  et.flagBits) {
                eventTags.add(et);
            }
        }

        return eventTags;
    }

    public static byte toFlags(ArrayList<EventTag> eventTags) {
        int retVal = 0;
        for (EventTag et : EventTag.values()) {
            if ((et != NO_TAG) && (eventTags.contains(et))) {
                retVal |= et.flagBits;
            }
        }

        return (byte)retVal;
    }
}
