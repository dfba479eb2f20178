package com.pelbera.digitalhealth.novopen.sdk;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Dose log containing all Doses recorded by a Novo pen.
 *
 */
public interface DoseLog extends Serializable {

    int getSize();

    Date getLastDoseLogSynchronization();

    /**
     * Doses read in the most recent synchronization, as opposed to the full log from getDoses.
     */
    List<Dose> getLastSynchronizedDoses();

    List<Dose> getDoses();
}
