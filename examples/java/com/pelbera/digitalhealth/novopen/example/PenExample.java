/*
 * Runs an app's pen lifecycle through the SDK's Manager against one scripted pen: it loads the
 * registered pens, scans and taps, reads the pen, registers it, synchronizes, purges, deletes it,
 * wipes storage and stops scanning. Each manager call is followed by subscriber.await on the model
 * action it should raise, so the steps run one after another. Each printed value comes from the
 * model that await returns. @Config installs ShadowPenIsoDep for the run, and the dispatched tag
 * is built from the pen object.
 */
package com.pelbera.digitalhealth.novopen.example;

import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.NOVO_PEN_DISCOVERED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.PURGING_REGISTERED_NOVOPEN;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PENS_LOADED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PEN_CREATED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PEN_DELETED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PEN_UPDATED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.STORAGE_DELETED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.pelbera.digitalhealth.novopen.sdk.Dose;
import com.pelbera.digitalhealth.novopen.sdk.DoseLogSize;
import com.pelbera.digitalhealth.novopen.sdk.Manager;
import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.ScanFilter;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel;
import com.pelbera.digitalhealth.novopen.sdk.manager.ManagerFactory;
import com.pelbera.digitalhealth.novopen.sdk.manager.RecordingSubscriber;
import com.pelbera.digitalhealth.novopen.stubs.ShadowPenIsoDep;
import com.pelbera.digitalhealth.novopen.stubs.StandInPen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What an app does with the NFC pen SDK, against a stand-in pen: scan, tap, read the pen's
 * information, register it, synchronize its dose log, purge, delete, and stop scanning. Prints
 * each model action the subscriber receives and the pen's doses.
 * Run: mvn -q test -Dtest=PenExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPenIsoDep.class)
public class PenExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the package manager to report the NFC feature before the manager is created and the
        // scan starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A pen (company 5221, product 1) whose clock started two days ago, with four doses since.
        StandInPen pen = new StandInPen(0x001465005E46EB7CL, "01.08.01", 800).passTime(2 * 86_400 - 4 * 3600);
        for (float units : new float[]{6, 4.5f, 8, 12}) {
            pen.dose(units, 0).passTime(3600);
        }

        Manager manager = ManagerFactory.getManager(app);
        RecordingSubscriber subscriber = new RecordingSubscriber(true);
        manager.subscribe(subscriber);
        // Waits until the manager has loaded the registered pens, so that scanning starts from a
        // loaded model.
        subscriber.await(REGISTERED_NOVO_PENS_LOADED);

        System.out.println("-- startNfcScan; the pen is tapped");
        manager.startNfcScan(activity, ScanFilter.withOnlyUnregisteredNovoPensAndNoDoseLog(), System.currentTimeMillis());
        Tag tag = ShadowPenIsoDep.tagOf(pen);
        // The tag is dispatched through the default adapter's shadow, and the next await waits for
        // the discovery this raises.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag);
        subscriber.await(NOVO_PEN_DISCOVERED);

        System.out.println("-- getNovoPenDeviceInformation");
        manager.getNovoPenDeviceInformation(tag, System.currentTimeMillis());
        // NOVO_PEN_DISCOVERED is awaited again after the information request. The model returned
        // here supplies the unregistered pen whose serial, firmware and clock start are printed,
        // and whose serial and system id drive the later calls.
        NovoPen discovered = subscriber.await(NOVO_PEN_DISCOVERED).getUnregisteredNovoPen();
        System.out.println("pen " + discovered.getSerialNumber() + ", firmware "
                + discovered.getNovoPenConfiguration().getSoftwareRevision() + ", clock started " + discovered.getLastInternalClockStart());

        System.out.println("-- saveUnregisteredNovoPen");
        manager.saveUnregisteredNovoPen();
        subscriber.await(REGISTERED_NOVO_PEN_CREATED);

        System.out.println("-- synchronize " + discovered.getSerialNumber());
        manager.synchronize(tag, discovered.getSerialNumber(), System.currentTimeMillis());
        // synchronize names the pen by serial number, while purge and delete below take its system
        // id.
        print(subscriber.await(REGISTERED_NOVO_PEN_UPDATED).getLatestSynchronizedNovoPen());

        System.out.println("-- purgeRegisteredNovoPen to 2 doses");
        // The pen was given four doses and the purge asks for a dose log of size 2. print then
        // shows what the model holds.
        manager.purgeRegisteredNovoPen(discovered.getSystemId(), new DoseLogSize(2));
        print(subscriber.await(PURGING_REGISTERED_NOVOPEN).getRegisteredNovoPenBySystemId(discovered.getSystemId()));

        System.out.println("-- deleteRegisteredNovoPen");
        manager.deleteRegisteredNovoPen(discovered.getSystemId());
        System.out.println("registered pens: " + subscriber.await(REGISTERED_NOVO_PEN_DELETED).getRegisteredNovoPens().size());

        System.out.println("-- deleteAll");
        manager.deleteAll();
        subscriber.await(STORAGE_DELETED);

        System.out.println("-- stopNfcScan");
        manager.stopNfcScan(activity);
        // Waits on a predicate instead of an action, until the model's NFC state is IDLE, and only
        // then unsubscribes.
        subscriber.await(model -> model.getNfcState() == SdkModel.NfcState.IDLE);
        manager.unsubscribe(subscriber);
    }

    /**
     * Prints the pen's serial and dose-log size, then one line per dose with its time and units.
     */
    private static void print(NovoPen pen) {
        System.out.println("pen " + pen.getSerialNumber() + ": " + pen.getDoseLog().getSize() + " doses");
        for (Dose dose : pen.getDoseLog().getDoses()) {
            System.out.println("  " + dose.getDoseTime() + "  " + dose.getUnits() + " U");
        }
    }
}
