package com.pelbera.digitalhealth.novopen.sdk;

/**
 * Holds the most recent Novo Pen configuration information from the underlying device,
 * including the Pen's PMStore capability, sampling algorithm and software revision.
 */
public interface NovoPenConfiguration {

    String getModel();

    String getManufacturer();

    String getSoftwareRevision();

    /**
     * Defines the capacity of the pen's dose log.
     */
    int getPMStoreCapability();

    int getPMStoreNumberOfSegments();

    int getStoreCapacityCount();

    int getDevConfigurationId();

    int getRtc();

    int getUnitOfMeasure();

    int getClearTimeout();

    int getOperationalState();

    /**
     * Defines how a single dose is stored in the pen.
     */
    int getStoreSampleAlgorithm();

    int getStoreUsageCount();

    String getPmStoreLabelString();
}
