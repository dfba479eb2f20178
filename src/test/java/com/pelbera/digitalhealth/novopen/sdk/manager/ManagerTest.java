/*
 * Runs the SDK manager end to end under Robolectric, with a shadow IsoDep that talks to a
 * StandInPen (a simulated pen with its own clock and dose log). Manager calls run asynchronously.
 * Each test follows a call with RecordingSubscriber.await for an action or awaitError for an error
 * code, which both waits for the work and checks its result. emptyStore runs before every test and
 * leaves the store deleted and the manager idle. restartWith stands in for an app restart by
 * writing bytes into the store file after a delete, so the manager has not read them yet.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.NOVO_PEN_DISCOVERED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.PURGING_REGISTERED_NOVOPEN;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PENS_LOADED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PEN_CREATED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PEN_DELETED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PEN_UPDATED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.STORAGE_DELETED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.UNREGISTERED_NOVO_PEN_DISCARDED;
import static com.pelbera.digitalhealth.novopen.stubs.ShadowPenIsoDep.tagOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.pelbera.digitalhealth.novopen.sdk.Dose;
import com.pelbera.digitalhealth.novopen.sdk.DoseLogSize;
import com.pelbera.digitalhealth.novopen.sdk.Manager;
import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.ScanFilter;
import com.pelbera.digitalhealth.novopen.sdk.SdkError.Code;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel;
import com.pelbera.digitalhealth.novopen.stubs.ShadowPenIsoDep;
import com.pelbera.digitalhealth.novopen.stubs.StandInPen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPenIsoDep.class)
public class ManagerTest {

    /**
     * Phone time passed to the manager. Expected dose times are built from it and from the pen's
     * elapsed clock.
     */
    private static final long NOW = 1_700_000_000_000L;
    private static final long HOUR = 3_600_000L;
    /** Company 5221, product 1, serial PEN234. */
    private static final long SYSTEM_ID = 0x001465005E46EB7CL;

    /**
     * Shared across a test. Its models list grows with every model delivered, and its errors list
     * with every error.
     */
    private final RecordingSubscriber subscriber = new RecordingSubscriber(false);
    private Manager manager;

    @Before
    public void emptyStore() throws Exception {
        // The manager outlives a single test, so each test clears what the previous one stored.
        manager = ManagerFactory.getManager(RuntimeEnvironment.getApplication());
        manager.subscribe(subscriber);
        // The model handed at once may be the last test's, already idle after its own delete.
        subscriber.await(model -> true);
        // Awaiting STORAGE_DELETED means the test starts with an empty store and no queued work.
        manager.deleteAll();
        subscriber.await(STORAGE_DELETED);
    }

    @After
    public void unsubscribe() {
        // Keeps this test's subscriber from receiving the next test's models.
        manager.unsubscribe(subscriber);
    }

    /** A pen whose clock has run a day and then took doses of 1, 2, ... units an hour apart, the last an hour ago. */
    private static StandInPen pen(long systemId, String firmware, int doses) {
        // Store capacity is 800, and the clock runs 86,400 seconds (a day) first. With 3 doses and
        // a sync at NOW, the 3-unit dose is an hour old and the 1-unit dose three hours old.
        StandInPen pen = new StandInPen(systemId, firmware, 800).passTime(86_400);
        for (int units = 1; units <= doses; units++) {
            pen.dose(units, 0).passTime(3600);
        }
        return pen;
    }

    private NovoPen synchronize(StandInPen pen, long now) throws Exception {
        manager.synchronize(tagOf(pen), pen.getSystemId(), now);
        // The pen comes back from the model that reports the update, not from the manager
        // directly.
        return subscriber.await(REGISTERED_NOVO_PEN_UPDATED).getLatestSynchronizedNovoPen();
    }

    private Activity startScan(ScanFilter filter) {
        // The shadow package manager reports NFC before the scan starts on a fully set-up
        // activity.
        shadowOf(ComponentManager.getApplicationContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.startNfcScan(activity, filter, NOW);
        return activity;
    }

    /** The pen is held to the phone: its tag reaches the reader-mode callback. */
    private static void tap(StandInPen pen) {
        // The shadow adapter delivers the tag to the reader-mode callback that startNfcScan
        // registered.
        shadowOf(NfcAdapter.getDefaultAdapter(ComponentManager.getApplicationContext())).dispatchTagDiscovered(tagOf(pen));
    }

    private static File storeFile() {
        return new File(ComponentManager.getApplicationContext().getDir(StoreManagerFile.DIR_NAME, Context.MODE_PRIVATE), StoreManagerFile.FILE_NAME);
    }

    /** As after an app restart: the store file holds these bytes and nothing of it is read yet. */
    private void restartWith(byte[] stored) throws Exception {
        // Awaiting the delete before writing keeps the delete from removing the bytes afterwards.
        manager.deleteAll();
        subscriber.await(STORAGE_DELETED);
        Files.write(storeFile().toPath(), stored);
    }

    private static void assertDose(Dose dose, float units, long time) {
        // Units must match exactly (delta 0), and times to the millisecond.
        assertEquals(units, dose.getUnits(), 0f);
        assertEquals(time, dose.getDoseTime().getTime());
    }

    @Test
    public void subscriberSeesStoredPensLoadedThenStorageDeleted() throws Exception {
        // After one synchronize, a reload reads the one-dose pen back from the store.
        synchronize(pen(SYSTEM_ID, "01.08.00", 1), NOW);
        manager.reloadRegisteredNovoPens();
        SdkModel loaded = subscriber.await(REGISTERED_NOVO_PENS_LOADED);
        assertTrue(loaded.isInitialized());
        assertEquals(1, loaded.getRegisteredNovoPenBySystemId(SYSTEM_ID).getDoseLog().getSize());

        manager.deleteAll();
        assertTrue(subscriber.await(STORAGE_DELETED).getRegisteredNovoPens().isEmpty());

        // After unsubscribing, the first subscriber's model count must not change while another
        // subscriber drives a delete.
        manager.unsubscribe(subscriber);
        int delivered = subscriber.models.size();
        RecordingSubscriber other = new RecordingSubscriber(false);
        manager.subscribe(other);
        assertTrue(other.await(model -> true).isInitialized()); // handed the current model at once
        manager.deleteAll();
        other.await(STORAGE_DELETED);
        manager.unsubscribe(other);
        assertEquals(delivered, subscriber.models.size());
        assertTrue(subscriber.errors.isEmpty());
    }

    @Test
    public void managerWorksUntilTheReloadItQueuedIsDone() throws Exception {
        // Marks where this test's models start, because the list already holds models from
        // emptyStore.
        int from = subscriber.models.size();
        manager.deleteAll();
        subscriber.await(STORAGE_DELETED);
        List<String> states = subscriber.models.subList(from, subscriber.models.size()).stream()
                .map(model -> model.getLatestAction() + " " + model.getState()).collect(Collectors.toList());
        // One delete yields four models. The state stays WORKING through the reload the delete
        // queues, and only the last model is IDLE.
        assertEquals(List.of("DELETING_LOCAL_STORAGE WORKING", "LOADING_REGISTERED_NOVO_PENS WORKING",
                "STORAGE_DELETED WORKING", "STORAGE_DELETED IDLE"), states);
    }

    @Test
    public void storeKeepsThePensOfItsFileNotReadYet() throws Exception {
        StandInPen pen = pen(SYSTEM_ID, "01.08.00", 1);
        synchronize(pen, NOW);
        synchronize(pen(SYSTEM_ID + 1, "01.08.00", 1), NOW);
        // A snapshot of the store with two pens in it.
        byte[] stored = Files.readAllBytes(storeFile().toPath());

        restartWith(stored);
        manager.synchronize(tagOf(pen), SYSTEM_ID, NOW);
        // Both pens remain after syncing only one, so the store file must be read before it is
        // written.
        assertEquals(2, subscriber.await(REGISTERED_NOVO_PEN_UPDATED).getRegisteredNovoPens().size());

        restartWith(stored);
        manager.deleteRegisteredNovoPen(SYSTEM_ID);
        // The same applies to deletion: only SYSTEM_ID goes, and SYSTEM_ID + 1 from the file
        // stays.
        List<NovoPen> left = subscriber.await(REGISTERED_NOVO_PEN_DELETED).getRegisteredNovoPens();
        assertEquals(1, left.size());
        assertEquals(SYSTEM_ID + 1, left.get(0).getSystemId());
    }

    @Test
    public void scanSynchronizesATappedPenUntilStopped() throws Exception {
        Activity activity = startScan(ScanFilter.DEFAULT);
        tap(pen(SYSTEM_ID, "01.08.01", 3));
        NovoPen pen = subscriber.await(REGISTERED_NOVO_PEN_UPDATED).getRegisteredNovoPenBySystemId(SYSTEM_ID);
        assertEquals("PEN234", pen.getSerialNumber());
        List<Dose> doses = pen.getDoseLog().getDoses();
        assertEquals(3, doses.size());
        // Doses are listed newest first: index 0 is 3 units an hour before NOW, and index 2 is 1
        // unit three hours before.
        assertDose(doses.get(0), 3f, NOW - HOUR);
        assertDose(doses.get(2), 1f, NOW - 3 * HOUR);

        manager.stopNfcScan(activity);
        // Stopping the scan shows up as the NFC state returning to IDLE.
        subscriber.await(model -> model.getNfcState() == SdkModel.NfcState.IDLE);
    }

    @Test
    public void penTappedAnHourIntoTheScanIsReadAtItsTapTime() throws Exception {
        startScan(ScanFilter.DEFAULT);
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // The pen runs one more hour, so its only dose is two hours old at the tap. With a tap
        // time of NOW + 1 h that gives NOW − 1 h, which matches only if the tap time, not the scan
        // start, is used.
        tap(pen(SYSTEM_ID, "01.08.01", 1).passTime(3600));
        NovoPen pen = subscriber.await(REGISTERED_NOVO_PEN_UPDATED).getRegisteredNovoPenBySystemId(SYSTEM_ID);
        assertDose(pen.getDoseLog().getDoses().get(0), 1f, NOW - HOUR);
    }

    @Test
    public void deviceInformationDiscoversAPenWithoutItsDoses() throws Exception {
        manager.getNovoPenDeviceInformation(tagOf(pen(SYSTEM_ID, "01.08.01", 3)), NOW);
        SdkModel model = subscriber.await(NOVO_PEN_DISCOVERED);
        NovoPen pen = model.getUnregisteredNovoPen();
        assertEquals(SYSTEM_ID, pen.getSystemId());
        assertEquals("PEN234", pen.getSerialNumber());
        assertEquals("01.08.01", pen.getNovoPenConfiguration().getSoftwareRevision());
        assertEquals(800, pen.getNovoPenConfiguration().getStoreCapacityCount());
        // The pen's clock ran 86,400 + 3 × 3600 = 97,200 seconds, so it started 97,200,000 ms
        // before NOW.
        assertEquals(NOW - (86_400L + 3 * 3600) * 1000, pen.getLastInternalClockStart().getTime());
        assertEquals(0, pen.getDoseLog().getSize());
        // Discovering a pen does not register it.
        assertTrue(model.getRegisteredNovoPens().isEmpty());
    }

    @Test
    public void discardingForgetsTheDiscoveredPen() throws Exception {
        manager.getNovoPenDeviceInformation(tagOf(pen(SYSTEM_ID, "01.08.00", 0)), NOW);
        subscriber.await(NOVO_PEN_DISCOVERED);
        manager.discardUnregisteredNovoPen();
        assertNull(subscriber.await(UNREGISTERED_NOVO_PEN_DISCARDED).getUnregisteredNovoPen());
    }

    @Test
    public void savingRegistersTheDiscoveredPenOnce() throws Exception {
        StandInPen pen = pen(SYSTEM_ID, "01.08.00", 0);
        manager.getNovoPenDeviceInformation(tagOf(pen), NOW);
        subscriber.await(NOVO_PEN_DISCOVERED);
        manager.saveUnregisteredNovoPen();
        SdkModel created = subscriber.await(REGISTERED_NOVO_PEN_CREATED);
        assertEquals(1, created.getRegisteredNovoPens().size());
        assertNull(created.getUnregisteredNovoPen());

        // A second discovery of the same pen can be made, but saving it again is refused.
        manager.getNovoPenDeviceInformation(tagOf(pen), NOW);
        subscriber.await(NOVO_PEN_DISCOVERED);
        manager.saveUnregisteredNovoPen();
        subscriber.awaitError(Code.ALREADY_REGISTERED);
    }

    @Test
    public void synchronizeBySerialSystemIdOrListReadsTheDoseLog() throws Exception {
        StandInPen pen = pen(SYSTEM_ID, "01.08.00", 2);
        // Selects the pen by serial number instead of system ID.
        manager.synchronize(tagOf(pen), "PEN234", NOW);
        NovoPen synced = subscriber.await(REGISTERED_NOVO_PEN_UPDATED).getLatestSynchronizedNovoPen();
        assertDose(synced.getDoseLog().getDoses().get(0), 2f, NOW - HOUR);

        pen.dose(2.5f, 0).passTime(3600);
        // The 2.5-unit dose is an hour old at the sync time NOW + HOUR, so it falls at NOW.
        assertDose(synchronize(pen, NOW + HOUR).getDoseLog().getDoses().get(0), 2.5f, NOW);

        pen.dose(Float.NaN, Dose.PenStatus.ST_RECOVERABLE_ERR.bitFlag).passTime(3600);
        // The list also contains an unknown ID (1L), and the matching pen is still synced. Its log
        // now holds four doses, the newest being a NaN dose with a recoverable error that is kept
        // but marked invalid.
        manager.synchronize(tagOf(pen), List.of(1L, SYSTEM_ID), NOW + 2 * HOUR);
        List<Dose> doses = subscriber.await(REGISTERED_NOVO_PEN_UPDATED).getLatestSynchronizedNovoPen().getDoseLog().getDoses();
        assertEquals(4, doses.size());
        assertTrue(Float.isNaN(doses.get(0).getUnits()) && !doses.get(0).isValid());
    }

    @Test
    public void purgeKeepsTheNewestDoses() throws Exception {
        synchronize(pen(SYSTEM_ID, "01.08.00", 3), NOW);
        // A size of 1 keeps only the newest dose, the 3-unit one.
        manager.purgeRegisteredNovoPen(SYSTEM_ID, new DoseLogSize(1));
        List<Dose> doses = subscriber.await(PURGING_REGISTERED_NOVOPEN).getRegisteredNovoPenBySystemId(SYSTEM_ID).getDoseLog().getDoses();
        assertEquals(1, doses.size());
        assertDose(doses.get(0), 3f, NOW - HOUR);

        manager.purgeRegisteredNovoPen(SYSTEM_ID + 1, new DoseLogSize(1));
        subscriber.awaitError(Code.UNKNOWN_SYSTEM_ID);
    }

    @Test
    public void deleteRemovesTheRegisteredPen() throws Exception {
        synchronize(pen(SYSTEM_ID, "01.08.00", 1), NOW);
        manager.deleteRegisteredNovoPen(SYSTEM_ID);
        assertTrue(subscriber.await(REGISTERED_NOVO_PEN_DELETED).getRegisteredNovoPens().isEmpty());
    }

    @Test
    public void penOutsideTheFilterIsNotSynchronized() throws Exception {
        // The serial filter PEN235 does not match the pen's PEN234.
        manager.synchronize(tagOf(pen(SYSTEM_ID, "01.08.00", 1)), "PEN235", NOW);
        subscriber.awaitError(Code.FILTER_DOES_NOT_MATCH);

        StandInPen pen = pen(SYSTEM_ID, "01.08.00", 1);
        synchronize(pen, NOW);
        // This filter admits only unregistered pens, so the already registered pen is refused.
        Activity activity = startScan(ScanFilter.withOnlyUnregisteredNovoPensAndDoseLog());
        tap(pen.dose(5, 0));
        subscriber.awaitError(Code.FILTER_DOES_NOT_MATCH);
        manager.stopNfcScan(activity);
        manager.reloadRegisteredNovoPens();
        // The reload shows that the refused 5-unit dose was never stored.
        assertEquals(1, subscriber.await(REGISTERED_NOVO_PENS_LOADED).getRegisteredNovoPenBySystemId(SYSTEM_ID).getDoseLog().getSize());
    }

    @Test
    public void sessionErrorsReachTheSubscriber() throws Exception {
        // This system ID is refused before any dose is read.
        manager.synchronize(tagOf(pen(0x0014660040000001L, "01.08.00", 1)), 0x0014660040000001L, NOW);
        subscriber.awaitError(Code.NOT_A_NOVO_PEN);

        // Firmware 01.07.00 is rejected, while 01.08.00 is accepted elsewhere in these tests.
        manager.synchronize(tagOf(pen(SYSTEM_ID, "01.07.00", 1)), SYSTEM_ID, NOW);
        subscriber.awaitError(Code.UNSUPPORTED_FIRMWARE_VERSION);

        // A pen with no doses reports DOSE_LOG_NOT_AVAILABLE.
        manager.synchronize(tagOf(pen(SYSTEM_ID, "01.08.00", 0)), SYSTEM_ID, NOW);
        subscriber.awaitError(Code.DOSE_LOG_NOT_AVAILABLE);

        StandInPen taken = pen(SYSTEM_ID, "01.08.00", 1);
        taken.leaveFieldAfter(30);
        manager.synchronize(tagOf(taken), SYSTEM_ID, NOW);
        subscriber.awaitError(Code.TAG_LOST);

        manager.reloadRegisteredNovoPens();
        // None of the failed sessions registered a pen.
        assertTrue(subscriber.await(REGISTERED_NOVO_PENS_LOADED).getRegisteredNovoPens().isEmpty());
    }

    @Test
    public void configurationWithSeveralUnknownObjectsIsRead() throws Exception {
        // Two extra configuration objects of a kind the pen does not otherwise send do not block
        // reading the log.
        StandInPen pen = pen(SYSTEM_ID, "01.08.00", 2).withObject(4, 3).withObject(4, 5);
        assertEquals(2, synchronize(pen, NOW).getDoseLog().getSize());
    }

    @Test
    public void secondSynchronizeStopsAtTheStoredOverlap() throws Exception {
        StandInPen pen = pen(SYSTEM_ID, "01.08.00", 30);
        assertEquals(30, synchronize(pen, NOW).getDoseLog().getSize());

        pen.dose(31, 0).passTime(3600).dose(32, 0).passTime(3600);
        // The second sync at NOW + 2 h gives 32 doses. Dose 32 is an hour old (NOW + HOUR), dose
        // 30 sits at index 2 (NOW − HOUR), and dose 1 is 30 hours before NOW.
        List<Dose> doses = synchronize(pen, NOW + 2 * HOUR).getDoseLog().getDoses();
        assertEquals(32, doses.size());
        assertDose(doses.get(0), 32f, NOW + HOUR);
        assertDose(doses.get(2), 30f, NOW - HOUR);
        assertDose(doses.get(31), 1f, NOW - 30 * HOUR);
    }

    @Test
    public void logEndingInsideAPartialOverlapCompletes() throws Exception {
        // Store capacity 3, doses a minute apart, and no day run beforehand.
        StandInPen pen = new StandInPen(SYSTEM_ID, "01.08.00", 3).dose(1, 0).passTime(60).dose(2, 0).passTime(60).dose(3, 0);
        synchronize(pen, NOW);
        // The fourth dose goes beyond the pen's stated capacity of three, and the stored log still
        // ends with all four, the newest at NOW + 60 s.
        List<Dose> doses = synchronize(pen.passTime(60).dose(4, 0), NOW + 60_000).getDoseLog().getDoses();
        assertEquals(4, doses.size());
        assertDose(doses.get(0), 4f, NOW + 60_000);
    }

    @Test
    public void errorDoseEndsTheLog() throws Exception {
        // A dose with the end-of-life status ends the log: no doses are stored, and the error dose
        // is kept apart.
        NovoPen pen = synchronize(pen(SYSTEM_ID, "01.08.00", 0).dose(0, Dose.PenStatus.ST_EXP_END_OF_LIFE.bitFlag), NOW);
        assertEquals(0, pen.getDoseLog().getSize());
        assertTrue(pen.getDoseLogErrorDose().getPenStatus().contains(Dose.PenStatus.ST_EXP_END_OF_LIFE));
    }

    @Test
    public void callsBeforeTheStoredPensAreLoadedAreRefused() throws Exception {
        // Three bytes are not a readable store, so loading fails and the manager stays unloaded.
        Files.write(storeFile().toPath(), new byte[]{1, 2, 3});
        manager.reloadRegisteredNovoPens();
        subscriber.awaitError(Code.FAILED_LOADING_REGISTERED_NOVO_PENS);

        manager.synchronize(tagOf(pen(SYSTEM_ID, "01.08.00", 1)), SYSTEM_ID, NOW);
        manager.saveUnregisteredNovoPen();
        manager.purgeRegisteredNovoPen(SYSTEM_ID, new DoseLogSize(1));
        manager.deleteRegisteredNovoPen(SYSTEM_ID);
        // The four calls above are each refused in turn with REGISTERED_NOVO_PENS_NOT_LOADED.
        for (int call = 0; call < 4; call++) {
            subscriber.awaitError(Code.REGISTERED_NOVO_PENS_NOT_LOADED);
        }
    }
}
