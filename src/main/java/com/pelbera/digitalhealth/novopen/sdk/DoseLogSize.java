package com.pelbera.digitalhealth.novopen.sdk;

/**
 * The number of doses, newest first, that a purged dose log keeps.
 */
public final class DoseLogSize {

    private final int size;

    public DoseLogSize(int size) {
        // Zero is allowed and keeps no doses; a negative size throws at construction.
        if (size < 0) {
            throw new IllegalArgumentException("Dose log size can not be negative");
        }
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
