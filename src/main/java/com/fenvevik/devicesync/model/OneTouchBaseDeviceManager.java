/*
 * Keeps the app-side state for Bluetooth LE glucose meters: which meters are paired (stored as a
 * JSON list in SharedPreferences), whether Bluetooth is usable, and which meter commands are
 * waiting to run. Listeners registered through addListener hear about adapter state changes, scan
 * results and bond or connect events. The package-level request methods push a Command onto
 * mOperationStack and call executeOperation(). That method runs the top command only when no
 * command is IN_PROGRESS, and each operation's OperationListener then calls popStackAndExecuteNext
 * to drain the rest. Command types not handled here go to the abstract executeOperation overload
 * in subclasses.
 */
package com.fenvevik.devicesync.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.getkeepsafe.relinker.ReLinker;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.fenvevik.devicesync.analytics.enums.AnalyticsEventLabel;
import com.fenvevik.devicesync.command.Command;
import com.fenvevik.devicesync.command.CommandState;
import com.fenvevik.devicesync.command.ReadBloodGlucoseCommand;
import com.fenvevik.devicesync.command.ReadDeviceInfoCommand;
import com.fenvevik.devicesync.command.WriteClockCommand;
import com.fenvevik.devicesync.command.WriteTargetRangeCommand;
import com.fenvevik.devicesync.connection.BleDeviceScanner;
import com.fenvevik.devicesync.connection.BloodGlucoseRecordOperation;
import com.fenvevik.devicesync.connection.ClockOperation;
import com.fenvevik.devicesync.connection.DeviceInfoOperation;
import com.fenvevik.devicesync.connection.DeviceScanner;
import com.fenvevik.devicesync.connection.GattSessionManager;
import com.fenvevik.devicesync.connection.GlucoseCounterOperation;
import com.fenvevik.devicesync.connection.TargetRangeOperation;
import com.fenvevik.devicesync.b.StringKey;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceManagerState;
import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.enumeration.OneTouchLogLevel;
import com.fenvevik.devicesync.licensing.LicenseManager;
import com.fenvevik.devicesync.listener.BluetoothScanListener;
import com.fenvevik.devicesync.listener.OperationListener;
import com.fenvevik.devicesync.listener.OneTouchDeviceManagerListener;
import com.fenvevik.devicesync.logging.LogManager;
import com.fenvevik.devicesync.receiver.BluetoothEventReceiver;
import com.fenvevik.devicesync.tracking.AnalyticsTracker;
import com.fenvevik.devicesync.util.AnalyticsPrefs;
import com.fenvevik.devicesync.util.BleUtil;
import com.fenvevik.devicesync.util.DateFormatter;
import com.fenvevik.devicesync.util.DeviceSyncInitializer;
import com.fenvevik.devicesync.util.EnumLabels;
import com.fenvevik.devicesync.util.FeatureFlags;
import com.fenvevik.devicesync.util.TimestampValidator;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;

public abstract class OneTouchBaseDeviceManager {

    /**
     * One string serves as both the preferences file name and the boolean key inside it that
     * getAutoClockSync and setAutoClockSync use.
     */
    private static final String AUTO_CLOCK_SYNC_PREFERENCE = "AUTO_CLOCK_SYNC_PREFERENCE";
    /**
     * Together with BLOOD_GLUCOSE_TARGET_MIN, sets the inclusive 60..300 window checked by
     * bloodGlucoseValueIsValid; it is also the upper limit for the high-type targets.
     */
    private static final int BLOOD_GLUCOSE_TARGET_MAX = 300;
    private static final int BLOOD_GLUCOSE_TARGET_MIN = 60;
    public static final int MAX_EVENT_TAGS_SUPPORTED_ON_METER = 5;
    /**
     * Used both as the preferences file name and as the key holding the JSON array of paired
     * devices.
     */
    private static final String PAIRED_DEVICES = "PAIRED_DEVICES";
    /**
     * When a meter whose type reports isReflectMeter() has exactly this record count, reading
     * records goes through an extra first pass (recordCallback) that finds an anchor.
     */
    public static final int REFLECT_DEVICE_MAX_RECORD_COUNT = 750;
    /**
     * Shared by getPersistedDevices and savePairedDevices to turn the paired-device list into JSON
     * and back.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Collects devices found during the current scan; scanForDevices replaces it, and
     * cancelScanForDevices reports its found devices to listeners.
     */
    private BleDeviceScanner mDiscoveringWorker;
    private SharedPreferences mAutoClockSyncSharedPreferences;
    /**
     * Holds both waiting commands and the one that is running. The top is peeked, not popped, so a
     * running command stays here until popStackAndExecuteNext removes it.
     */
    protected final Stack<Command> mOperationStack = new Stack<>();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Kept free of duplicates by addListener; the receivers, scans, state changes and pairing
     * callbacks all iterate this list.
     */
    private final List<OneTouchDeviceManagerListener> mListeners = new ArrayList<>();
    /**
     * The same instance must reach both startLeScan and stopLeScan, because the adapter identifies
     * a scan by its callback.
     */
    private DeviceScanner mOneTouchScanCallback;
    private SharedPreferences mPairedDevicesSharedPreferences;
    /**
     * Last known Bluetooth state. Only the constructor and notifyObserversWithChangedState assign
     * it.
     */
    private OneTouchDeviceManagerState mState;
    /**
     * Static, so it is shared by every instance; each run of the Context constructor replaces it
     * with a fresh empty map.
     */
    public static Map<String, BluetoothGatt> mPairedDevices;

    /**
     * Sets nothing, so the preferences, adapter and state stay null. Only the Context constructors
     * prepare the manager for the methods that read them.
     */
    public OneTouchBaseDeviceManager() {
    }

    /**
     * Same as the two-argument constructor with the native libraries loaded.
     */
    protected OneTouchBaseDeviceManager(Context context) {
        this(context, true);
    }

    /**
     * Uses the application context throughout so that the preferences and receivers registered
     * here are not tied to a short-lived caller such as an Activity.
     */
    protected OneTouchBaseDeviceManager(final Context context, boolean shouldLoadNativeLibraries) {
        final Context appContext = context.getApplicationContext();

        // Initializes the ThreeTen backport's time-zone data before any later step can format
        // dates.
        AndroidThreeTen.init(appContext);
        if (shouldLoadNativeLibraries) {
            loadNativeLibraries(appContext);
        }
        mAutoClockSyncSharedPreferences = appContext.getSharedPreferences(AUTO_CLOCK_SYNC_PREFERENCE, Context.MODE_PRIVATE);
        mPairedDevicesSharedPreferences = appContext.getSharedPreferences(PAIRED_DEVICES, Context.MODE_PRIVATE);

        // getDefaultAdapter returns null on hardware without Bluetooth, so every later use of the
        // adapter is guarded by a null or readiness check.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The initial state is READY only when the adapter exists, the LE feature is present and
        // Bluetooth is on. Only supported devices subscribe to adapter state changes, so an
        // unsupported device never leaves BLUETOOTH_NOT_SUPPORTED.
        if (mBluetoothAdapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mState = mBluetoothAdapter.isEnabled() ? OneTouchDeviceManagerState.READY : OneTouchDeviceManagerState.BLUETOOTH_OFF;
            subscribeForBluetoothChanges(appContext);
        } else {
            mState = OneTouchDeviceManagerState.BLUETOOTH_NOT_SUPPORTED;
        }

        // Licensing and analytics start only when the feature flag is on. The state computed above
        // is recorded last, so it must be set before this block.
        if (FeatureFlags.isEnabled()) {
            DeviceSyncInitializer.initialize(context);
            LicenseManager.getInstance(context).refreshLicense();
            AnalyticsTracker.getInstance(context).initialize();
            AnalyticsTracker.getInstance(context).startSession();
            AnalyticsTracker.getInstance(context).recordEvent(AnalyticsEventLabel.BLUETOOTH_MANAGER_STATE, EnumLabels.describeManagerState(mState));
        }

        // An app-wide receiver that matches bond and connection events against the stored paired
        // devices and forwards matches to listeners.
        BluetoothEventReceiver eventReceiver = new BluetoothEventReceiver();
        eventReceiver.setListener(new BluetoothScanListener() {
            @Override
            public void onScanStarted() {
                // The start-of-scan callback is logged as the meter's disconnection time.
                AnalyticsTracker.getInstance(appContext)
                        .recordEvent(AnalyticsEventLabel.METER_DISCONNECTION_TIME, DateFormatter.formatNow());
            }

            @Override
            public void onDeviceDetected(BluetoothDevice device) {
                // Matches ignoring case, stored identifier against Bluetooth address. For each
                // match, every listener iteration first disconnects all GATT sessions and then
                // reports onDeviceConnected; with two listeners, disconnectAll runs twice.
                for (OneTouchDevice bgmDevice : getPairedDevices()) {
                    if (bgmDevice.getIdentifier().equalsIgnoreCase(device.getAddress())) {
                        for (OneTouchDeviceManagerListener listener : mListeners) {
                            GattSessionManager.getInstance(appContext).disconnectAll();
                            listener.onDeviceConnected(bgmDevice);
                        }
                    }
                }
            }

            @Override
            public void onDeviceLost(BluetoothDevice device) {
            }


            @Override
            public void onDeviceBonded(BluetoothDevice device) {
                // Same matching as onDeviceDetected, but here the connection time is recorded once
                // per listener before each listener is notified.
                for (OneTouchDevice bgmDevice : getPairedDevices()) {
                    if (bgmDevice.getIdentifier().equalsIgnoreCase(device.getAddress())) {
                        for (OneTouchDeviceManagerListener listener : mListeners) {
                            AnalyticsTracker.getInstance(appContext)
                                    .recordEvent(AnalyticsEventLabel.METER_CONNECTION_TIME, DateFormatter.formatNow());
                            listener.onDeviceConnected(bgmDevice);
                        }
                    }
                }
            }
        });
        // One receiver is registered once per action, so a single instance gets bond-state
        // changes, ACL connect and disconnect, and discovery results.
        appContext.registerReceiver(eventReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        appContext.registerReceiver(eventReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        appContext.registerReceiver(eventReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        appContext.registerReceiver(eventReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        mPairedDevices = new HashMap<>();
    }

    /**
     * Inclusive on both ends: 60 and 300 pass, 59 and 301 fail.
     */
    private boolean bloodGlucoseValueIsValid(int value) {
        return (value >= BLOOD_GLUCOSE_TARGET_MIN && value <= BLOOD_GLUCOSE_TARGET_MAX);
    }

    /**
     * Rereads and parses the preferences on every call and returns a new set, so callers may
     * change the result freely. A missing or empty value, or JSON that fails to parse, gives an
     * empty set.
     */
    private TreeSet<OneTouchDevice> getPersistedDevices() {
        List<OneTouchDevice> pairedDevices = new ArrayList<>();
        String jsonData = mPairedDevicesSharedPreferences.getString(PAIRED_DEVICES, null);
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                // The TypeReference keeps the generic element type, so Jackson builds device
                // objects rather than maps.
                pairedDevices = OBJECT_MAPPER.readValue(jsonData, new TypeReference<List<OneTouchDevice>>() {});
            } catch (IOException ignored) {
            }
        }

        // The TreeSet orders devices by their natural ordering and keeps one of any devices that
        // compare as equal.
        return new TreeSet<>(pairedDevices);
    }

    /**
     * Compares identifiers case-sensitively, unlike the receiver callbacks, which ignore case.
     */
    private boolean isPaired(OneTouchDevice device) {
        for (OneTouchDevice pairedDevice : getPairedDevices()) {
            if (pairedDevice.getIdentifier().equals(device.getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads three native libraries through ReLinker. Two of the names come from StringKey.
     */
    private void loadNativeLibraries(Context context) {
        ReLinker.loadLibrary(context, "string");
        ReLinker.loadLibrary(context, StringKey.LICENSE_NATIVE_LIBRARY.getString());
        ReLinker.loadLibrary(context, StringKey.LOGGING_NATIVE_LIBRARY.getString());
    }

    /**
     * Assigns the state before notifying, so a listener that calls getManagerState from
     * onStateChanged sees the new value.
     */
    private void notifyObserversWithChangedState(OneTouchDeviceManagerState state) {
        mState = state;
        for (OneTouchDeviceManagerListener listener : mListeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Busy if any command on the stack is IN_PROGRESS, not only the top one.
     */
    private boolean serviceIsBusy() {
        for (Command command : mOperationStack) {
            if (command.getState() == CommandState.IN_PROGRESS) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when the adapter exists, the LE feature is present and Bluetooth is
     * enabled. In the other cases it records the reason, stores it as the state and notifies
     * listeners, even if the state has not changed.
     */
    private boolean serviceIsReady(Context context) {
        OneTouchDeviceManagerState state;
        if (mBluetoothAdapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AnalyticsTracker.getInstance(context).recordEvent(AnalyticsEventLabel.BLUETOOTH_MANAGER_STATE, EnumLabels.describeManagerState(OneTouchDeviceManagerState.BLUETOOTH_NOT_SUPPORTED));
            state = OneTouchDeviceManagerState.BLUETOOTH_NOT_SUPPORTED;
        } else if (mBluetoothAdapter.isEnabled()) {
            return true;
        } else {
            AnalyticsTracker.getInstance(context).recordEvent(AnalyticsEventLabel.BLUETOOTH_MANAGER_STATE, EnumLabels.describeManagerState(OneTouchDeviceManagerState.BLUETOOTH_OFF));
            state = OneTouchDeviceManagerState.BLUETOOTH_OFF;
        }
        notifyObserversWithChangedState(state);
        return false;
    }

    /**
     * Only STATE_ON and STATE_OFF cause a change. Transitional states (turning on or off) are
     * ignored, so listeners hear a change only once the adapter settles.
     */
    private void subscribeForBluetoothChanges(Context appContext) {
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    return;
                }

                // A missing extra defaults to ERROR, which matches no case and is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        AnalyticsTracker.getInstance(context).recordEvent(AnalyticsEventLabel.BLUETOOTH_MANAGER_STATE, EnumLabels.describeManagerState(OneTouchDeviceManagerState.READY));
                        notifyObserversWithChangedState(OneTouchDeviceManagerState.READY);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        AnalyticsTracker.getInstance(context).recordEvent(AnalyticsEventLabel.BLUETOOTH_MANAGER_STATE, EnumLabels.describeManagerState(OneTouchDeviceManagerState.BLUETOOTH_OFF));
                        // Open GATT sessions are dropped before listeners learn that Bluetooth is
                        // off.
                        GattSessionManager.getInstance(appContext).disconnectAll();
                        notifyObserversWithChangedState(OneTouchDeviceManagerState.BLUETOOTH_OFF);
                        break;
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    // public methods

    /**
     * Subscribe to scan and configuration updates from the BDC
     *
     * @param listener the listener to add to the subscription list
     */
    public void addListener(OneTouchDeviceManagerListener listener) {
        // Duplicates are detected with equals, so adding the same listener twice leaves one entry.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Stop the in-progress scan
     *
     * @param context the caller's context
     */
    public void cancelScanForDevices(Context context) {
        // Needs a scan started earlier and Bluetooth still usable. If Bluetooth is off,
        // serviceIsReady reports the state change and no onScanComplete is sent. The scan fields
        // are not cleared, so calling this again reports the same found devices again.
        if (mOneTouchScanCallback != null && mDiscoveringWorker != null && serviceIsReady(context.getApplicationContext())) {
            mBluetoothAdapter.stopLeScan(mOneTouchScanCallback);
            mDiscoveringWorker.stop();

            for (OneTouchDeviceManagerListener listener : mListeners) {
                // Listeners get the worker's found devices and null as the second argument.
                listener.onScanComplete(mDiscoveringWorker.getFoundDevices(), null);
            }
        }
    }

    /**
     * Execute the command at the top of the stack
     *
     * thread-safe approach to modification of the operation stack and reentrant
     */
    protected synchronized void executeOperation() {
        // Monitors are reentrant, so a nested call on the same thread from popStackAndExecuteNext
        // can enter. Returning while a command is IN_PROGRESS is safe because that command's
        // completion calls back here.
        if (mOperationStack.isEmpty() || serviceIsBusy()) {
            return;
        }

        // Peeked rather than popped, so serviceIsBusy still sees the command while it runs.
        // Because this is a stack, the newest waiting command runs next, not the oldest.
        final Command command = mOperationStack.peek();
        Context context = command.getContext();
        final OneTouchDevice targetDevice = command.getDevice();

        // Unpaired targets fail before the command is marked IN_PROGRESS and are removed at once.
        if (!isPaired(targetDevice)) {
            command.getListener().onFailure(OneTouchError.DEVICE_NOT_PAIRED);
            popStackAndExecuteNext(command);
            return;
        }

        // Must be set before any operation starts, so that reentrant calls made during the
        // operation return early instead of starting a second command.
        command.setState(CommandState.IN_PROGRESS);

        // The completion path for every case below: it removes this command and starts the next
        // one.
        OperationListener operationListener = new OperationListener() {
            @Override
            public void onComplete() {
                popStackAndExecuteNext(command);
            }
        };

        // A command with no context is dropped without calling its listener.
        if (context == null) {
            popStackAndExecuteNext(command);
            return;
        }

        switch (command.getCommandType()) {
            case READING_INFO:
                // Reads the auto clock sync flag when the command runs, not when it was queued.
                CompletionDispatcher<OneTouchDeviceInfo> completionDispatcher =
                        new CompletionDispatcher<>(((ReadDeviceInfoCommand)command).getListener(), context);
                new DeviceInfoOperation(
                        context,
                        completionDispatcher,
                        targetDevice,
                        getAutoClockSync())
                        .execute(operationListener);
                break;
            case WRITING_CLOCK:
                final WriteClockCommand writeClockCommand = (WriteClockCommand) command;
                // An invalid timestamp fails with INVALID_PARAMETER. onComplete is called by hand
                // because no operation will run to release the stack.
                if (TimestampValidator.isValid(writeClockCommand.getTimestamp())) {
                    new ClockOperation(
                            context,
                            new CompletionDispatcher<>(writeClockCommand.getListener(), context),
                            targetDevice,
                            writeClockCommand.getTimestamp())
                            .execute(operationListener);
                } else {
                    writeClockCommand.getListener().onFailure(OneTouchError.INVALID_PARAMETER);
                    operationListener.onComplete();
                }
                break;
            // Target values pass two checks. First, low-type targets must be 60..110 and high-type
            // targets 90..300: a HIGH of 85 or a LOW of 120 fails here. The manual onComplete may
            // start the next command before this case reaches break.
            case WRITING_TARGET_RANGE:
                final WriteTargetRangeCommand targetRangeCommand = (WriteTargetRangeCommand) command;
                boolean invalidInput = false;

                switch (targetRangeCommand.getTargetType()) {
                    case LOW:
                    case BEFORE_MEAL_LOW:
                    case AFTER_MEAL_LOW:
                        if (targetRangeCommand.getValue() < BLOOD_GLUCOSE_TARGET_MIN || targetRangeCommand.getValue() > 110) {
                            targetRangeCommand.getListener().onFailure(OneTouchError.INVALID_PARAMETER);
                            operationListener.onComplete();
                            invalidInput = true;
                        }
                        break;
                    case HIGH:
                    case AFTER_MEAL_HIGH:
                    case BEFORE_MEAL_HIGH:
                        if (targetRangeCommand.getValue() < 90 || targetRangeCommand.getValue() > BLOOD_GLUCOSE_TARGET_MAX) {
                            targetRangeCommand.getListener().onFailure(OneTouchError.INVALID_PARAMETER);
                            operationListener.onComplete();
                            invalidInput = true;
                        }
                        break;
                    // Other target types skip the first check and are limited only by the second
                    // check below.
                    default:
                }
                if (invalidInput) {
                    break;
                }

                // Because && binds tighter than ||, this is (meter is not isReflectMeter and type
                // is neither LOW nor HIGH) or value outside 60..300. A BEFORE_MEAL_LOW of 80 fails
                // on other meters but passes on an isReflectMeter meter, and 350 fails for any
                // type.
                if (!targetDevice.getType().isReflectMeter()
                        && targetRangeCommand.getTargetType() != BloodGlucoseTargetType.LOW
                        && targetRangeCommand.getTargetType() != BloodGlucoseTargetType.HIGH
                        || !bloodGlucoseValueIsValid(targetRangeCommand.getValue())) {
                    targetRangeCommand.getListener().onFailure(OneTouchError.INVALID_PARAMETER);
                    operationListener.onComplete();
                } else {
                    CompletionDispatcher<Integer> target = new CompletionDispatcher<>(targetRangeCommand.getListener(), context);
                    new TargetRangeOperation(
                            context,
                            target,
                            targetDevice,
                            targetRangeCommand.getTargetType(),
                            targetRangeCommand.getValue())
                            .execute(operationListener);
                }
                break;
            // Reading records takes two steps: GlucoseCounterOperation first reads the meter's
            // counters, then countersCallback checks the index and starts
            // BloodGlucoseRecordOperation.
            case READING_BLOOD_GLUCOSE:
                final ReadBloodGlucoseCommand readBloodGlucoseCommand = (ReadBloodGlucoseCommand) command;
                final CompletionListener<BloodGlucoseRecordResponse> completion = readBloodGlucoseCommand.getListener();

                // A one-element array lets the anonymous callbacks share the counters, which
                // countersCallback stores before recordCallback can run.
                final GlucoseCounterOperation.Counters[] counters = new GlucoseCounterOperation.Counters[1];

                // Used only in the full-memory path for isReflectMeter meters. The anchor of the
                // first record from the first pass seeds a second BloodGlucoseRecordOperation
                // whose results go to the caller's completion.
                CompletionListener<BloodGlucoseRecordResponse> recordCallback = new CompletionListener<BloodGlucoseRecordResponse>() {
                    @Override
                    public void onSuccess(OneTouchDevice sender, BloodGlucoseRecordResponse response) {
                        // -1 is used when the first pass returns no record list.
                        int anchor = -1;
                        if (response.getBloodGlucoseRecords() != null) {
                            anchor = response.getBloodGlucoseRecords().get(0).getAnchor();
                        }
                        new BloodGlucoseRecordOperation(
                                context,
                                new CompletionDispatcher<>(completion, context),
                                sender,
                                counters[0],
                                readBloodGlucoseCommand.getRecordIndex(),
                                readBloodGlucoseCommand.getTestType(),
                                getAutoClockSync(),
                                false,
                                anchor).execute(operationListener);
                    }

                    @Override
                    public void onFailure(OneTouchError errorCode) {
                        // If the first pass fails, the records are still read with anchor -1, this
                        // time addressed to targetDevice.
                        new BloodGlucoseRecordOperation(
                                context,
                                new CompletionDispatcher<>(completion, context),
                                targetDevice,
                                counters[0],
                                readBloodGlucoseCommand.getRecordIndex(),
                                readBloodGlucoseCommand.getTestType(),
                                getAutoClockSync(),
                                false,
                                -1).execute(operationListener);
                    }
                };

                final CompletionListener<GlucoseCounterOperation.Counters> countersCallback = new CompletionListener<GlucoseCounterOperation.Counters>() {
                    @Override
                    public void onSuccess(OneTouchDevice sender, GlucoseCounterOperation.Counters response) {
                        // Saved here so that recordCallback's second pass can reuse the same
                        // counters.
                        counters[0] = response;
                        int storedRecordCount = response.getTestCount();
                        BloodGlucoseRecordOperation operationForRecord;

                        // A null index skips this check and the whole record set is read. Example
                        // with a test count of 120: an index of 121 or 0 fails with
                        // INVALID_PARAMETER, 120 succeeds with an empty list, and 50 goes on to a
                        // read.
                        if (readBloodGlucoseCommand.getRecordIndex() != null) {
                            Integer recordIndex = readBloodGlucoseCommand.getRecordIndex();
                            if (recordIndex > storedRecordCount || recordIndex <= 0) {
                                completion.onFailure(OneTouchError.INVALID_PARAMETER);
                                // These early exits remove the command themselves, because no
                                // operation will call operationListener.
                                popStackAndExecuteNext(command);
                                return;
                            } else if (storedRecordCount == recordIndex) {
                                // Completion receives a device-only success and then a response
                                // with an empty list and the stored test count.
                                completion.onSuccess(sender);
                                completion.onSuccess(sender, new BloodGlucoseRecordResponse(new ArrayList<BloodGlucoseRecord>(), storedRecordCount));
                                popStackAndExecuteNext(command);
                                return;
                            }
                        }

                        // This uses getRecordCount, while the index check above uses getTestCount.
                        // Only an isReflectMeter meter reporting exactly 750 records takes the
                        // first-pass route with the true flag, reporting to recordCallback; every
                        // other case reports straight to the caller's completion.
                        if (sender.getType().isReflectMeter() && response.getRecordCount() == REFLECT_DEVICE_MAX_RECORD_COUNT) {
                            operationForRecord = new BloodGlucoseRecordOperation(
                                    context,
                                    new CompletionDispatcher<>(recordCallback, context),
                                    sender,
                                    response,
                                    readBloodGlucoseCommand.getRecordIndex(),
                                    readBloodGlucoseCommand.getTestType(),
                                    getAutoClockSync(),
                                    true,
                                    -1);
                        } else {
                            operationForRecord = new BloodGlucoseRecordOperation(
                                    context,
                                    new CompletionDispatcher<>(completion, context),
                                    sender,
                                    response,
                                    readBloodGlucoseCommand.getRecordIndex(),
                                    readBloodGlucoseCommand.getTestType(),
                                    getAutoClockSync(),
                                    false,
                                    -1);
                        }
                        operationForRecord.execute(operationListener);
                    }

                    @Override
                    public void onFailure(OneTouchError error) {
                        // A failure to read the counters reaches the caller, and the command is
                        // removed here because no record operation was started.
                        completion.onFailure(error);
                        popStackAndExecuteNext(command);
                    }
                };

                // Runs with a null OperationListener, so releasing the stack depends only on the
                // callbacks above.
                new GlucoseCounterOperation(context, new CompletionDispatcher<>(countersCallback, context), targetDevice).execute(null);
                break;
            default:
                // A subclass must eventually call operationListener.onComplete(). Otherwise this
                // command stays IN_PROGRESS and serviceIsBusy blocks every later command.
                executeOperation(command, context, targetDevice, operationListener);
                break;
        }
    }

    /**
     * Execute a command that is not handled by this base class
     *
     * @param command          the command to be executed
     * @param context          the caller's context
     * @param device           the target device against which command will be executed
     * @param operationListener the callback to be invoked when execution has finished
     */
    protected abstract void executeOperation(Command command, Context context, OneTouchDevice device, OperationListener operationListener);

    /**
     * Check whether meter time is automatically synced to the phone's system time
     *
     * @return true if auto-sync is enabled
     */
    public boolean getAutoClockSync() {
        // false when the preference has never been written.
        return mAutoClockSyncSharedPreferences.getBoolean(AUTO_CLOCK_SYNC_PREFERENCE, false);
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect who gets notified.
     */
    List<OneTouchDeviceManagerListener> getListeners() {
        return mListeners;
    }

    /**
     * Get the current state of the BDC
     *
     * @return {@link OneTouchDeviceManagerState}
     */
    public OneTouchDeviceManagerState getManagerState() {
        // null only when the no-argument constructor was used.
        return mState;
    }

    /**
     * Query the paired devices cache
     *
     * @return a list of {@link OneTouchDevice} that were previously paired
     */
    public List<OneTouchDevice> getPairedDevices() {
        // Entries come in the TreeSet's order, and the result is a new list each call.
        return new ArrayList<>(getPersistedDevices());
    }

    /**
     * Create and enqueue command for reading info
     *
     * @param device   the record sender
     * @param context  the caller's context
     * @param listener the callback to be invoked when command completes
     */
    void onDeviceInfoRequested(OneTouchDevice device, Context context, CompletionListener<OneTouchDeviceInfo> listener) {
        // If another command is running, this one waits and, being newer, runs before older
        // waiting commands.
        mOperationStack.push(new ReadDeviceInfoCommand(context, device, listener));
        executeOperation();
    }

    /**
     * Create and enqueue command for reading records
     *
     * @param device   the BG meter
     * @param context  the caller's context
     * @param index    the index of the target record
     * @param type     the target type of BG record
     * @param listener the callback to be invoked when command completes
     */
    void onGlucoseRecordsRequested(OneTouchDevice device, Context context, Integer index, BloodGlucoseTestType type, CompletionListener<BloodGlucoseRecordResponse> listener) {
        // An index of 0 becomes null, so 0 and null both mean no specific record and the range
        // check in executeOperation is skipped.
        if (index != null && index == 0) {
            index = null;
        }

        mOperationStack.push(new ReadBloodGlucoseCommand(context, device, listener, index, type));
        executeOperation();
    }

    /**
     * Create and enqueue command for writing clock
     *
     * @param context   the caller's context
     * @param device    the record sender
     * @param listener  the callback to be invoked when command completes
     * @param timestamp a timestamp used to set meter time
     */
    void onWriteClockRequested(OneTouchDevice device, Context context, Long timestamp, CompletionListener<Void> listener) {
        // The timestamp is checked only when the command runs, and a bad one fails there with
        // INVALID_PARAMETER.
        mOperationStack.push(new WriteClockCommand(context, device, listener, timestamp));
        executeOperation();
    }

    /**
     * Create and enqueue command for writing hi/lo targets
     *
     * @param device   the record sender
     * @param context  the caller's context
     * @param type     the target type of BG record
     * @param value    the glucose value that will be compared to records when flagging high/low
     * @param listener the callback to be invoked when command completes
     */
    void onWriteTargetRangeRequested(OneTouchDevice device, Context context, BloodGlucoseTargetType type, Integer value, CompletionListener<Integer> listener) {
        // The target type is stored for analytics before queueing, even if the value later fails
        // validation.
        AnalyticsPrefs.putString(context, "BG_TARGET_RANGE", type.toString());
        mOperationStack.push(new WriteTargetRangeCommand(context, device, listener, type, value));
        executeOperation();
    }

    /**
     * Pair with a {@link OneTouchDevice}
     *
     * @param context      the caller's context
     * @param deviceToPair the device sending the record
     * @param listener     the callback to be invoked when pairing completes
     */
    public void pair(final Context context, final OneTouchDevice deviceToPair, final CompletionListener<Void> listener) {
        // Uses a standard bond rather than the out-of-band attempt.
        pair(context, deviceToPair, listener, true);
    }

    /**
     * Fails straight away if Bluetooth is not usable. A meter that is already bonded is saved and
     * reported at once. Otherwise a temporary receiver waits for the outcome and bonding starts,
     * so the result arrives later through that receiver.
     */
    protected void pair(final Context context, final OneTouchDevice deviceToPair, final CompletionListener<Void> listener, boolean shouldUseStandardBond) {
        if (!serviceIsReady(context)) {
            listener.onFailure(OneTouchError.FAILED_TO_CONNECT);
            return;
        }

        // Android's getRemoteDevice throws IllegalArgumentException for a malformed address, so
        // the identifier must be a valid Bluetooth address.
        final BluetoothDevice deviceToBond = mBluetoothAdapter.getRemoteDevice(deviceToPair.getIdentifier());
        if (deviceToBond == null) {
            listener.onFailure(OneTouchError.FAILED_TO_CONNECT);
            return;
        }

        // Already bonded: no receiver is registered and no bond is started.
        if (deviceToBond.getBondState() == BluetoothDevice.BOND_BONDED) {
            AnalyticsTracker.getInstance(context).recordEvent(AnalyticsEventLabel.METER_TYPE, EnumLabels.describeDeviceType(deviceToPair.mOneTouchDeviceType));
            savePairedDevice(deviceToPair);
            listener.onSuccess(deviceToPair);
            return;
        }

        // The temporary receiver ends pairing in only two ways, and each unregisters it first:
        // onScanStarted reports OPERATION_FAILED, and onDeviceLost saves the device and reports
        // success.
        final BluetoothEventReceiver eventReceiver = new BluetoothEventReceiver();
        eventReceiver.setListener(new BluetoothScanListener() {
            @Override
            public void onScanStarted() {
                // One unregisterReceiver call removes the receiver for all four filters registered
                // below.
                context.unregisterReceiver(eventReceiver);
                listener.onFailure(OneTouchError.OPERATION_FAILED);
                AnalyticsTracker.getInstance(context).recordEvent(AnalyticsEventLabel.ERROR, EnumLabels.describeError(OneTouchError.OPERATION_FAILED));
            }

            @Override
            public void onDeviceDetected(BluetoothDevice device) {
            }

            @Override
            public void onDeviceLost(BluetoothDevice device) {
                context.unregisterReceiver(eventReceiver);
                savePairedDevice(deviceToPair);
                AnalyticsTracker.getInstance(context).recordEvent(AnalyticsEventLabel.METER_TYPE, EnumLabels.describeDeviceType(deviceToPair.mOneTouchDeviceType));
                listener.onSuccess(deviceToPair);
            }

            @Override
            public void onDeviceBonded(BluetoothDevice device) {

            }
        });

        context.registerReceiver(eventReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        context.registerReceiver(eventReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        context.registerReceiver(eventReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        context.registerReceiver(eventReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // Out-of-band bonding through hidden APIs, keyed from the scan data; falls back to a standard bond
        if (!shouldUseStandardBond) {
            // Both the lookup and the invocation use reflection, so any missing class or method,
            // or any failure while invoking, ends in the catch, and the meter still bonds through
            // createBond.
            try {
                Constructor<?> oobDataConstructor;
                Method setTkMethod;
                Method createBondMethod;
                Class<?> bluetoothDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
                Class<?> oobDataClass = Class.forName("android.bluetooth.OobData");
                oobDataConstructor = oobDataClass.getConstructor();
                setTkMethod = oobDataClass.getMethod("setSecurityManagerTk", byte[].class);
                createBondMethod = bluetoothDeviceClass.getMethod("createBondOutOfBand", int.class,
                        setTkMethod.getDeclaringClass());

                Object oobData = oobDataConstructor.newInstance();
                setTkMethod.invoke(oobData, BleUtil.getOobKey(deviceToPair.getScanData()));
                createBondMethod.invoke(deviceToBond, BluetoothDevice.TRANSPORT_AUTO, oobData);
            } catch (Exception e) {
                deviceToBond.createBond();
            }
        } else {
            deviceToBond.createBond();
        }

    }

    /**
     * Remove a command from the stack and invoke executeOperation
     *
     * @param command the command to be removed
     */
    protected void popStackAndExecuteNext(Command command) {
        // Stack.remove drops the first element equal to the command, wherever it sits, and does
        // nothing if it is already gone, so a repeated call only triggers another
        // executeOperation.
        mOperationStack.remove(command);
        executeOperation();
    }

    /**
     * Unsubscribe from scan and configuration updates from the BDC
     *
     * @param listener the listener to compare to all listeners in the subscription list, and then remove if match is found
     */
    public void removeListener(OneTouchDeviceManagerListener listener) {
        // The break is needed: removing during a for-each and then continuing would throw
        // ConcurrentModificationException. Only the first equal listener is removed.
        for (OneTouchDeviceManagerListener listenerItem : mListeners) {
            if (listenerItem.equals(listener)) {
                mListeners.remove(listenerItem);
                break;
            }
        }
    }

    /**
     * A read-modify-write of the stored list. TreeSet.add does not replace an element that
     * compares equal, so saving a known device again keeps the stored copy.
     */
    void savePairedDevice(OneTouchDevice device) {
        TreeSet<OneTouchDevice> persistedDevices = getPersistedDevices();
        persistedDevices.add(device);
        savePairedDevices(persistedDevices);
    }

    /**
     * Persist a list of {@link OneTouchDevice}
     *
     * @param devices a list of devices that are to be paired
     */
    public void savePairedDevices(TreeSet<OneTouchDevice> devices) {
        try {
            // apply() writes asynchronously. If serialization fails, the stored list stays as it
            // was and nothing is reported.
            mPairedDevicesSharedPreferences.edit().putString(PAIRED_DEVICES, OBJECT_MAPPER.writeValueAsString(new ArrayList<>(devices))).apply();
        } catch (JsonProcessingException ignored) {
        }
    }

    /**
     * Discover OneTouch devices
     *
     * @param context the caller's context
     * @param timeout scan timeout in milliseconds or null for no timeout
     */
    public void scanForDevices(final Context context, Long timeout) {
        final Context appContext = context.getApplicationContext();
        // When Bluetooth is not usable, cancelScanForDevices fails its own readiness check too, so
        // no onScanComplete is sent. If an earlier scan exists, its only effect is another state
        // notification.
        if (serviceIsReady(context)) {
            // A scan still running from an earlier call is stopped before its callback is replaced.
            if (mOneTouchScanCallback != null) {
                mBluetoothAdapter.stopLeScan(mOneTouchScanCallback);
            }
            // Each call starts a new worker, so devices found by an earlier scan are no longer
            // reported on cancel.
            mDiscoveringWorker = new BleDeviceScanner(appContext, new BleDeviceScanner.Listener() {
                @Override
                public void onDeviceFound(OneTouchDevice device) {
                    for (OneTouchDeviceManagerListener listener : mListeners) {
                        listener.onDeviceFound(device);
                    }
                }
            });

            mOneTouchScanCallback = new DeviceScanner(appContext);
            mOneTouchScanCallback.setListener(new DeviceScanner.DeviceFoundListener() {
                @Override
                public void onDeviceFound(DeviceConnection deviceConnection) {
                    boolean isNewDevice = true;
                    // Devices already stored are skipped by an exact match of identifier to
                    // address; only new ones go to the worker, which reports them through
                    // onDeviceFound.
                    for (OneTouchDevice device : getPersistedDevices()) {
                        if (device.getIdentifier().equals(deviceConnection.getDevice().getAddress())) {
                            isNewDevice = false;
                            break;
                        }
                    }
                    if (isNewDevice) {
                        mDiscoveringWorker.addDevice(deviceConnection);
                    }
                }
            });

            mBluetoothAdapter.startLeScan(mOneTouchScanCallback);
            // A null or non-positive timeout leaves the scan running until cancelScanForDevices is
            // called. Android's no-argument Handler needs a Looper on the calling thread. With a
            // timeout of 10000, the cancel runs after ten seconds.
            if (timeout != null && timeout > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OneTouchBaseDeviceManager.this.cancelScanForDevices(appContext);
                    }
                }, timeout);
            }
        } else {
            cancelScanForDevices(appContext);
        }
    }

    /**
     * Update whether meter time is automatically synced to the phone's system time
     *
     * @param sync true if the meter time should be auto synced
     */
    public void setAutoClockSync(boolean sync) {
        // Written asynchronously with apply(); later reads in this process see the new value at
        // once.
        mAutoClockSyncSharedPreferences.edit().putBoolean(AUTO_CLOCK_SYNC_PREFERENCE, sync).apply();
    }

    /**
     * Set the log level.
     *
     * @param context  the current context
     * @param logLevel the level of logging
     */
    public void setLogLevel(Context context, OneTouchLogLevel logLevel) {
        LogManager.getInstance().setLogLevel(context, logLevel);
    }

    /**
     * Remove a stored {@link OneTouchDevice} from the cache
     *
     * @param device the device to eliminate from the paired devices list
     */
    public void unpair(OneTouchDevice device) {
        // Matches by serial number rather than identifier and removes only the first match. The
        // list is saved again even when nothing matched.
        TreeSet<OneTouchDevice> devices = getPersistedDevices();
        for (OneTouchDevice pairedDevice : devices) {
            if (pairedDevice.getSerialNumber().equals(device.getSerialNumber())) {
                devices.remove(pairedDevice);
                break;
            }
        }
        savePairedDevices(devices);
    }
}
