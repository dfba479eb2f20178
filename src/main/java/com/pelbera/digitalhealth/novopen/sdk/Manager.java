package com.pelbera.digitalhealth.novopen.sdk;

import android.app.Activity;
import android.nfc.Tag;
import android.os.Bundle;

import java.util.List;

/**
 * Dedicated API class that provides methods for interacting with Novo Pens located nearby using NFC.
 * <br/>
 * All interactions with the <code>Manager</code> should be performed from the (Android) main thread.
 *
 */
public interface Manager {

    /**
     * Adds a <code>consumer</code> to the <code>Manager</code> that will be called whenever an
     * {@link SdkModel} instance is constructed.
     *
     * @param consumer the <code>consumer</code> to subscribe
     */
    void subscribe(SdkModelConsumer consumer);

    /**
     * Removes a subscribing <code>consumer</code> from the <code>Manager</code>
     *
     * @param consumer the <code>consumer</code> to unsubscribe
     */
    void unsubscribe(SdkModelConsumer consumer);


    /**
     * Enables support for discovering Novo Pens. Enabling will allow any encountered Novo Pens to be
     * discovered/synchronized according to the supplied <code>ScanFilter</code>. The scanning is enabled for the
     * <code>Activity</code> supplied as an argument. The scanning is limited to a specified timeout.
     *
     * @param activity the <code>Activity</code> for which to enable Novo Pen support.
     * @param scanFilter a <code>ScanFilter</code> used for determining that the encountered Novo Pens can be discovered
     * @param timeout the duration in which the Novo pen must come in contact with the physical device
     * @see ScanFilter
     */
    void startNfcScan(Activity activity, ScanFilter scanFilter, long timeout);

    /**
     * @see #startNfcScan(Activity, ScanFilter, long) 
     */
    @Deprecated
    @SuppressWarnings("java:S5738")
    void startNfcScan(Activity activity, ScanFilter scanFilter);
    /**
     * Enables support for discovering Novo Pens, passing along extra data.
     *
     * @param activity the <code>Activity</code> for which to enable Novo Pen support.
     * @param scanFilter a <code>ScanFilter</code> used for determining that the encountered Novo Pens can be discovered
     * @param extraData extra data for the scan
     * @param timeout the duration in which the Novo pen must come in contact with the physical device
     */
    void startNfcScan(Activity activity, ScanFilter scanFilter, Bundle extraData, long timeout);

    /**
     * @see #startNfcScan(Activity, ScanFilter, Bundle, long).
     */
    @Deprecated
    @SuppressWarnings("java:S5738")
    void startNfcScan(Activity activity, ScanFilter scanFilter, Bundle extraData);

    /**
     * Disables support for discovering Novo Pens and releases all obtained scanning resources.
     *
     * @param activity the <code>Activity</code> for which to disable Novo Pen support. Must previously
     *                 have been enabled by the same <code>Activity</code>
     */
    void stopNfcScan(Activity activity);

    /**
     * Retrieves device information from the Novo Pen related to the supplied <code>Tag</code>
     * This information includes two model-related parameters:
     * <ul>
     *     <li>the PMStore capability</li>
     *     <li>the PMStore sampling algorithm.</li>
     * </ul>
     * The PMStore capability defines the capacity of the dose log in the Novo Pen.
     * <br/><br/>
     * The PMStore sampling algorithm defines how a single dose is stored in the Novo Pen.
     *
     *
     * @param tag NFC tag obtained during a <code>Activity.onNewIntent</code>
     * @param timeoutInMillis the duration in which the Novo Pen must come in contact with the physical device
     *
     * @see #getNovoPenDeviceInformation(Tag)
     */
    void getNovoPenDeviceInformation(Tag tag, long timeoutInMillis);

    /**
     * @param tag NFC tag obtained during a <code>Activity.onNewIntent</code>
     *
     * @see #getNovoPenDeviceInformation(Tag, long)
     */
    @Deprecated
    @SuppressWarnings("java:S5738")
    void getNovoPenDeviceInformation(Tag tag);

    /**
     * Starts a Synchronization with the Novo Pen associated with the supplied
     * <code>Tag</code>. The timeout is defined by the <code>timeout</code> argument.
     * It is also required to supply a <code>serialNumber</code>.
     *
     * @param tag NFC tag obtained during a <code>Activity.onNewIntent</code>
     * @param serialNumber serial number of the Novo Pen to synchronize
     * @param timeoutInMillis the duration in which the Novo Pen must come in contact with the physical device
     */
    void synchronize(Tag tag, String serialNumber, long timeoutInMillis);

    /**
     * @see #synchronize(Tag, String, long)
     */
    @Deprecated
    @SuppressWarnings("java:S5738")
    void synchronize(Tag tag, String serialNumber);

    /**
     * Starts a synchronization for a known {@link NovoPen}.
     *
     * @param tag        NFC tag obtained during a <code>Activity.onNewIntent</code>
     * @param systemId   systemId of the Novo Pen to synchronize
     * @param timeoutInMillis the duration in which the Novo Pen must come in contact with the physical device
     */
    void synchronize(Tag tag, Long systemId, long timeoutInMillis);

    /**
     * @see #synchronize(Tag, Long, long)
     */
    @Deprecated
    @SuppressWarnings("java:S5738")
    void synchronize(Tag tag, Long systemId);

    /**
     * Starts a Synchronization with the Novo Pens associated with the supplied <code>Tag</code>.
     *
     * @param tag           NFC tag obtained during a <code>Activity.onNewIntent</code>
     * @param systemIds     systemIds of the Novo Pens supplied to the <code>Manager</code> for
     *                      synchronizing without construction via SN.
     * @param timeoutInMillis the duration in which the Novo Pen must come in contact with the physical device
     */
    void synchronize(Tag tag, List<Long> systemIds, long timeoutInMillis);

    /**
     * @see #synchronize(Tag, List, long)
     */
    @Deprecated
    @SuppressWarnings("java:S5738")
    void synchronize(Tag tag, List<Long> systemIds);

    /**
     * Dispatches a request to save the latest discovered {@link NovoPen} to the backing storage.
     */
    void saveUnregisteredNovoPen();

    /**
     * Dispatches a request to discard the latest discovered unregistered {@link NovoPen}.
     */
    void discardUnregisteredNovoPen();

    /**
     * Prompts the <code>Manager</code> to reload the list of
     * registered Novo Pens and corresponding dose logs from the underlying storage.
     */
    void reloadRegisteredNovoPens();

    /**
     * Drops a purge dose log request for the Novo Pen associated with the supplied <code>systemId</code>.
     *
     * @param systemId the <code>systemId</code> associated with the Novo Pen in question
     * @param doseLogSize the <code>DoseLogSize</code> used for the purge
     */
    void purgeRegisteredNovoPen(long systemId, DoseLogSize doseLogSize);

    /**
     * Drops a delete Novo Pen request for the existing Novo Pen Associated with the <code>systemId</code>.
     *
     * @param systemId the <code>systemId</code> associated with the Novo Pen in question
     */
    void deleteRegisteredNovoPen(long systemId);

    /**
     * Dispatches a request to delete all {@link NovoPen}s in the storage managed by the <code>Manager</code>.
     */
    void deleteAll();
}
