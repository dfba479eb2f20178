/*
 * Exposes a OneTouch meter library to Cordova JavaScript: the page calls actions by name through
 * execute, and each action answers through its CallbackContext, either at once or later from a
 * library CompletionListener. "initialize" must run first, because it creates the shared device
 * manager and its listener; every other action except "setlog" dereferences that manager. A scan
 * fills mFoundDevices, and "pair" looks up ids only in that list. "unpair", "getinfos", "getdata"
 * and "settarget" look up ids among the manager's paired devices. If storage permission is
 * missing, the "initialize" call is stored and replayed from onRequestPermissionResult.
 */
package com.brivebex.onetouch;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.fenvevik.devicesync.enumeration.BloodGlucoseRecordError;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceManagerState;
import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.listener.OneTouchDeviceManagerListener;
import com.fenvevik.devicesync.model.BloodGlucoseRecord;
import com.fenvevik.devicesync.model.BloodGlucoseRecordResponse;
import com.fenvevik.devicesync.model.CompletionListener;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OneTouchDeviceInfo;
import com.fenvevik.devicesync.model.OneTouchDeviceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiabbyOneTouchPlugin extends CordovaPlugin {
    /**
     * Created once by "initialize" and kept for the plugin's lifetime; it stays null until then.
     */
    private OneTouchDeviceManager oneTouchDeviceManager = null;
    /**
     * Devices from the current or latest scan. It is appended to by onDeviceFound, replaced by
     * onScanComplete with the library's list, and reset to an empty list by "startscan".
     */
    List<OneTouchDevice> mFoundDevices = new ArrayList<OneTouchDevice>();
    /**
     * Set by "setlog" and kept open, so each later Log call can stream one more message to the
     * page.
     */
    private CallbackContext logCallback = null;
    /**
     * The open callback of the latest "startscan". The listener uses it for each found device and
     * for the end of the scan.
     */
    private CallbackContext scanCallback = null;
    private CallbackContext permissionCallback = null;
    private CallbackContext pairCallback = null;
    private static final String TAG = "OneTouchPlugin";
    /**
     * Together with permissionAction and permissionCallback, this holds the call that was deferred
     * while permissions were requested.
     */
    private CordovaArgs permissionArgs = null;
    private String permissionAction = null;

    /**
     * Only calls the base class and logs. The device manager is created later by the "initialize"
     * action, not here.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
      super.initialize(cordova, webView);
      Log(TAG, "initialize");
    }

    public static JSONObject deviceToJson (OneTouchDevice device) {
      JSONObject d = new JSONObject();
      // org.json's put drops a key whose value is null. A JSONException ends the block, keeping
      // the keys already added, so the caller always gets an object, possibly partly filled.
      try {
        d.put("id", device.getIdentifier());
        d.put("sn", device.getSerialNumber());
        d.put("name", device.getName());
        d.put("model", device.getModelNumber());
        d.put("manufacturer", device.getManufacturer());
        d.put("type", device.getType().toJsonValue());
      } catch (JSONException e) { }

      return d;

    }

    /**
     * The parameter TAG shadows the field of the same name. Each message goes to the debug log and
     * also, once "setlog" has run, to the page as a kept-open OK result, so the same callback can
     * receive any number of messages.
     */
    protected void Log(String TAG, String mess){
      if(this.logCallback != null) {
        PluginResult r = new PluginResult(PluginResult.Status.OK, TAG + " " + mess);
        r.setKeepCallback(true);
        this.logCallback.sendPluginResult(r);
      }
      LOG.d(TAG, mess);

    }


    /**
     * Dispatches on the action string. In Cordova, returning true means the action was handled,
     * even if the answer comes later; returning false makes Cordova answer the call as an invalid
     * action. Long-running actions send NO_RESULT with keepCallback first, then answer once from
     * the library listener.
     */
    public boolean execute( String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
      Log(TAG, "action = " + action);
      if (action.equals("initialize")) {
        if(this.oneTouchDeviceManager == null) {
          Log(TAG, "OneTouch listener initialize");
          // Only storage permission is checked. When it is missing, both coarse location and
          // storage are requested, so a granted storage permission with a denied location
          // permission is never requested here.
          if(!PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // remember the call so it can be replayed once permissions are granted
            permissionCallback = callbackContext;
            permissionAction = action;
            permissionArgs = args;
            String [] perms = { "android.permission.ACCESS_COARSE_LOCATION", Manifest.permission.WRITE_EXTERNAL_STORAGE };
            // Request code 20 is the one onRequestPermissionResult switches on to replay this
            // action.
            PermissionHelper.requestPermissions(this, 20, perms);
            // Keeps the JavaScript callback open, so the replayed call or a permission error can
            // still answer it.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
          }
          // The manager is taken from the library's getInstance, and it is only reached after
          // permission is held, so a denied request leaves it null.
          this.oneTouchDeviceManager  = OneTouchDeviceManager.getInstance(getApplicationContext());
          Log(TAG, "OneTouch manager state " + this.oneTouchDeviceManager.getManagerState().name());

          boolean autoClockSyncEnabled = true;
          // Set before the listener is added and before any scan or pairing is started.
          this.oneTouchDeviceManager.setAutoClockSync(autoClockSyncEnabled);
          // Registered once, because this branch runs only while the manager is null. A second
          // "initialize" therefore never adds a duplicate listener.
          this.oneTouchDeviceManager.addListener(new OneTouchDeviceManagerListener() {
            @Override
            public void onStateChanged(OneTouchDeviceManagerState state) {
              Log(TAG, "onStateChanged " + state.name());
            }
            @Override
            public void onDeviceFound(OneTouchDevice device) {
              Log(TAG, "onDeviceFound");
              // mFoundDevices starts empty and is renewed by each "startscan".
              mFoundDevices.add(device);

              if(scanCallback != null) {
                PluginResult r = new PluginResult(PluginResult.Status.OK, deviceToJson(device));
                r.setKeepCallback(true);
                scanCallback.sendPluginResult(r);
              }

            }
            @Override
            public void onScanComplete(List<OneTouchDevice> devices, OneTouchError error) {
              // Logs the count before the list replaces mFoundDevices, so later "pair" calls use
              // the library's final list rather than the one built from onDeviceFound.
              Log(TAG, "onScanComplete " + devices.size());
              if(error != null) {
                Log(TAG, "Error OneTouch " + error.name());
              }
              mFoundDevices = devices;

              if(scanCallback != null) {
                // The end of a scan is always reported as ERROR with keepCallback false, whether
                // or not error is set; the error name is only logged. This closes the scan
                // callback on the JavaScript side.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                pluginResult.setKeepCallback(false);
                scanCallback.sendPluginResult(pluginResult);
              } else {
                Log(TAG, "no scanCallback");
              }
            }

            @Override
            public void onDeviceConnected(OneTouchDevice oneTouchDevice) {
              Log(TAG, "onDeviceConnected");
            }
          });
          // Answers "initialize" only after the listener is in place, so found devices cannot be
          // missed between this answer and registration.
          callbackContext.success();
        }else{
          // A repeated "initialize" still succeeds, but with this string instead of an empty
          // success.
          callbackContext.success("already init");
        }

        return true;
      } else if (action.equals("getpaired")) {
        // Builds an array with deviceToJson for each paired device. With no paired devices it
        // answers OK with an empty array.
        JSONArray s = new JSONArray();

        for (OneTouchDevice device : this.oneTouchDeviceManager.getPairedDevices()) {
          Log(TAG,"Paired with: " + device.getModelNumber() + " : " + device.getSerialNumber());
          s.put(deviceToJson(device));
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, s);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
        return true;
      } else if (action.equals("unpair")) {
        String id = args.getString(0);
        Log(TAG, "Unpair "+ id);
        // Only the first paired device whose identifier equals the id is unpaired; the OK answer
        // is sent right after unpair returns.
        for (OneTouchDevice device : this.oneTouchDeviceManager.getPairedDevices()) {
          if(device.getIdentifier().equals(id)) {
            this.oneTouchDeviceManager.unpair(device);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);

            return true;
          }
        }
        // An id that matches no paired device is answered with an error.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);

        return true;
      }else if (action.equals("pair")) {
        String id = args.getString(0);
        Log(TAG, "pairing with "+ id);
        // The field holds the latest call; the listener below answers its own call's callback, so a
        // second "pair" before the first completes does not take over the first one's result.
        pairCallback = callbackContext;
        // Only devices from the latest scan can be paired. Before any "startscan" the list is empty.
        boolean found = false;
        // The comparison uses identifier equality on the scanned devices. The first match starts
        // pairing and the loop breaks, so duplicate ids are paired once.
        Iterator<OneTouchDevice> i = mFoundDevices.iterator();
        while(i.hasNext()) {
          OneTouchDevice device = i.next();
          if(device.getIdentifier().equals(id)) {
            Log(TAG, "find device");
            // The listener answers the callbackContext captured from this call with OK or ERROR,
            // closing it.
            oneTouchDeviceManager.pair(getApplicationContext(), device, new CompletionListener<Void>() {
              @Override
              public void onSuccess(OneTouchDevice device) {
                Log(TAG,"Paired with: " + device.getModelNumber() + " : " + device.getSerialNumber());
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
              }

              @Override
              public void onFailure(OneTouchError error) {
                Log(TAG,"Unable to pair: " + error.toString());
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
              }
            });
            found = true;
            break;
          }
        }

        // A matching device keeps the callback open for the pairing result; an id that matches no
        // device from the latest scan is answered with an error.
        PluginResult pluginResult = new PluginResult(found ? PluginResult.Status.NO_RESULT : PluginResult.Status.ERROR);
        pluginResult.setKeepCallback(found);
        pairCallback.sendPluginResult(pluginResult);
        return true;
      }else if (action.equals("startscan")){
        Log(TAG, "Start scan");
        // A fresh list, so a previous scan's devices cannot be paired once a new scan starts.
        mFoundDevices = new ArrayList<OneTouchDevice>();

        // 30 seconds is 30,000 ms; the manager ends the scan after this and reports it through
        // onScanComplete.
        long scanTimeout = TimeUnit.SECONDS.toMillis(30);
        oneTouchDeviceManager.scanForDevices(getApplicationContext(), scanTimeout);
        // Replaces any earlier scan callback, so only the latest "startscan" receives found
        // devices and the end-of-scan result.
        scanCallback = callbackContext;
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        scanCallback.sendPluginResult(pluginResult);
        return true;
      }else if (action.equals("getinfos")){
        String devid = args.getString(0);
        Log(TAG, "Get infos "+ devid);
        // Only paired devices are searched. An unknown id ends the loop and the action returns
        // false.
        for (OneTouchDevice device : this.oneTouchDeviceManager.getPairedDevices()) {
          if(device.getIdentifier().equals(devid)){
            device.operations().getDeviceInfo(getApplicationContext(), new CompletionListener<OneTouchDeviceInfo>() {
              @Override
              public void onSuccess(OneTouchDevice device, OneTouchDeviceInfo info) {
                try {
                  JSONObject d = deviceToJson(device);

                  Log(TAG, "Clock: " + info.getClock());
                  Log(TAG, "Number of Records: " + info.getBloodGlucoseRecordCount());
                  Log(TAG, "Low BG Target: " + info.getBloodGlucoseTargets().get(BloodGlucoseTargetType.LOW).toString());
                  Log(TAG, "High BG Target: " + info.getBloodGlucoseTargets().get(BloodGlucoseTargetType.HIGH).toString());
                  Log(TAG, "Software Version: " + info.getSoftwareVersion());
                  Log(TAG, "Unit of Measure: " + info.getUnitOfMeasure());

                  // These keys are read from info as given by the library. They are not converted.
                  d.put("clock", info.getClock());
                  d.put("glucose_record_count", info.getBloodGlucoseRecordCount());
                  d.put("target_range_low", info.getBloodGlucoseTargets().get(BloodGlucoseTargetType.LOW).toString());
                  d.put("target_range_high", info.getBloodGlucoseTargets().get(BloodGlucoseTargetType.HIGH).toString());
                  // The four meal targets may be missing. A missing one yields a null value, and
                  // org.json's put then leaves the key out instead of writing JSON null.
                  d.put("target_range_before_meal_low",(info.getBloodGlucoseTargets().get(BloodGlucoseTargetType.BEFORE_MEAL_LOW) == null ? null : info.getBloodGlucoseTargets().get(BloodGlucoseTargetType.BEFORE_MEAL_LOW).toString()) );
                  d.put("target_range_before_meal_high",(info.getBloodGlucoseTargets().get(BloodGlucoseTargetType.BEFORE_MEAL_HIGH) == null ? null : info.getBloodGlucoseTargets().get(BloodGlucoseTargetType.BEFORE_MEAL_HIGH).toString()));
                  d.put("target_range_after_meal_low", (info.getBloodGlucoseTargets().get(BloodGlucoseTargetType.AFTER_MEAL_LOW) == null ? null : info.getBloodGlucoseTargets().get(BloodGlucoseTargetType.AFTER_MEAL_LOW).toString()));
                  d.put("target_range_after_meal_high", (info.getBloodGlucoseTargets().get(BloodGlucoseTargetType.AFTER_MEAL_HIGH)  == null ? null : info.getBloodGlucoseTargets().get(BloodGlucoseTargetType.AFTER_MEAL_HIGH).toString()));
                  d.put("software", info.getSoftwareVersion());
                  d.put("unit", info.getUnitOfMeasure());

                  PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, d);
                  pluginResult.setKeepCallback(false);
                  callbackContext.sendPluginResult(pluginResult);
                }catch(JSONException e) {
                  Log(TAG,"Error getting meter info json exception");
                  PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                  pluginResult.setKeepCallback(false);
                  callbackContext.sendPluginResult(pluginResult);
                }
              }

              @Override
              public void onFailure(OneTouchError error) {
                Log(TAG,"Error getting meter info: " + error.toString());
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
              }
            });
            // Sent right after the request is started, so it normally reaches the page before the
            // listener's final OK or ERROR.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
          }
        }
        // No paired device matched devid, so nothing was sent on the callback.
        return false;
      }else if (action.equals("getdata")){

        String devid = args.getString(0);
        // A JSON null or missing second argument is passed to the library as a null anchor;
        // otherwise the integer is boxed.
        Integer anchor = (args.isNull(1) ? null : args.getInt(1));

        Log(TAG, "Get data "+ devid + " " +(anchor == null ? "null": String.valueOf(anchor)));
        for (OneTouchDevice device : this.oneTouchDeviceManager.getPairedDevices()) {
          if(device.getIdentifier().equals(devid)){


            // The third argument is passed as null to the library call.
            device.operations().getBloodGlucoseRecords(getApplicationContext(), anchor, null, new CompletionListener<BloodGlucoseRecordResponse>() {
              @Override
              public void onSuccess(OneTouchDevice device, BloodGlucoseRecordResponse response) {
                try {
                  JSONObject data = new JSONObject();

                  Log(TAG, "Found " + response.getBloodGlucoseRecords().size() + " blood glucose records");
                  Log(TAG, "Anchor of last transferred blood glucose record: " + response.getLastAnchor());

                  data.put("size", response.getBloodGlucoseRecords().size());
                  data.put("anchor", response.getLastAnchor());

                  JSONArray records = new JSONArray();

                  for(BloodGlucoseRecord record : response.getBloodGlucoseRecords()) {
                    // A reading without error becomes its numeric value as a string; "HI" and "LO"
                    // mark high and low glucose. Any other error leaves an empty string, and the
                    // error name is still sent in "error".
                    String value = "";

                    if(record.getError() == BloodGlucoseRecordError.NO_ERROR) {
                      value += record.getValue();
                    } else if(record.getError() == BloodGlucoseRecordError.HIGH_GLUCOSE) {
                      value += "HI";
                    } else if(record.getError() == BloodGlucoseRecordError.LOW_GLUCOSE) {
                      value += "LO";
                    }

                    Log(TAG, "Date (GMT): " + record.getDate() + " Blood Glucose Value (mg/dL): " + value);

                    JSONObject dataRec = new JSONObject();
                    // shift the record date by the default time zone offset
                    TimeZone tz = TimeZone.getDefault();
                    // getOffset is evaluated at the record's own instant, so daylight saving is
                    // taken into account. For example, at UTC+2 the offset is 7,200,000 ms, and a
                    // date of 1,000,000,000,000 is sent as 999,992,800,000.
                    int offset =  tz.getOffset(record.getDate());
                    dataRec.put("date", record.getDate() - offset);
                    dataRec.put("value", value);
                    dataRec.put("meal_tag", record.getMealTag());
                    dataRec.put("test_type", record.getTestType());
                    dataRec.put("error", record.getError().name());
                    dataRec.put("comment", record.getComment());
                    // Each record's own anchor is sent as "counter"; the response-level last
                    // anchor was sent above as "anchor".
                    dataRec.put("counter", record.getAnchor());
                    records.put(dataRec);
                  }

                  data.put("data", records);

                  PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
                  pluginResult.setKeepCallback(false);
                  callbackContext.sendPluginResult(pluginResult);
                }catch(JSONException e) {
                  Log(TAG,"Error getting meter data json exception");
                  PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                  pluginResult.setKeepCallback(false);
                  callbackContext.sendPluginResult(pluginResult);
                }
              }

              @Override
              public void onFailure(OneTouchError error) {
                Log(TAG,"Error getting meter data: " + error.toString());
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
              }
            });
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
          }
        }
        // Reached when no paired device has devid. Cordova then reports the call as an invalid
        // action.
        return false;
      }else if (action.equals("setlog")) {
        // NO_RESULT with keepCallback keeps the callback open, so Log can send messages through it
        // indefinitely. A later "setlog" replaces it.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        this.logCallback = callbackContext;
        return true;
      }else if (action.equals("settarget")){
        String devid = args.getString(0);
        String type = args.getString(1);
        // args.getInt is boxed into an Integer and is logged and passed to the library as given.
        Integer target = args.getInt(2);

        Log(TAG, "Set target "+ devid+ " " + type + " " + target);

        BloodGlucoseTargetType t;
        // Only these six exact lowercase strings are accepted. Any other type returns false before
        // any device is looked up.
        if(type.equals("low")){
          t = BloodGlucoseTargetType.LOW;
        }else if(type.equals("high")){
          t = BloodGlucoseTargetType.HIGH;
        }else if(type.equals("after_meal_high")){
          t = BloodGlucoseTargetType.AFTER_MEAL_HIGH;
        }else if(type.equals("after_meal_low")){
          t = BloodGlucoseTargetType.AFTER_MEAL_LOW;
        }else if(type.equals("before_meal_high")){
          t = BloodGlucoseTargetType.BEFORE_MEAL_HIGH;
        }else if(type.equals("before_meal_low")){
          t = BloodGlucoseTargetType.BEFORE_MEAL_LOW;
        }else{
          return false;
        }

        for (OneTouchDevice device : this.oneTouchDeviceManager.getPairedDevices()) {

          if(device.getIdentifier().equals(devid)){
            // On success the target reported by the library is sent back as an int, which may
            // differ from the value requested.
            device.operations().setBloodGlucoseTarget(getApplicationContext(), t, target, new CompletionListener<Integer>() {
              @Override
              public void onSuccess(OneTouchDevice device, Integer target) {
                Log(TAG, "Success set target");

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, target.intValue());
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
              }

              @Override
              public void onFailure(OneTouchError error) {
                Log(TAG, "Error set target : " + error.toString());
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
              }
            });

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
          }
        }
      }

      // Reached by unknown actions and by "settarget" when no paired device matches devid.
      return false;
    }


    /**
     * Any single denied permission fails the deferred call with an error message and skips the
     * replay. Only when nothing is denied does the stored action run again with its original
     * arguments and callback.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions,
      int[] grantResults) throws JSONException
    {
      for (int r:grantResults)
      {
        if (r == PackageManager.PERMISSION_DENIED)
        {
          Log(TAG, "User *rejected* permission Access");
          if (permissionCallback != null) {
            permissionCallback.error("External storage permission not granted.");
          }
          return;
        }
      }
      // Only request code 20 replays a call; other codes are ignored.
      switch(requestCode)
      {
        case 20:
          execute(permissionAction, permissionArgs, permissionCallback);
          break;
      }
    }


    /**
     * Empty, as is onReset below, so the manager, its listener and any open callbacks are left in
     * place.
     */
    public void onDestroy() {
    }


    public void onReset() {
    }
    /**
     * Every library call gets the application context of the Cordova activity, never the activity
     * itself.
     */
    protected Context getApplicationContext() {
      return this.cordova.getActivity().getApplicationContext();
    }
}
