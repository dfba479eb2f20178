/*
 * Persists registered pens as one Java-serialized ArrayList in an app-private file, with a map
 * keyed by system id as the working copy. Each read, lookup, save and delete first reloads the
 * file into the map, then changes the map and rewrites the whole list from it. The single instance
 * is built when the class loads and resolves its file through the application context at that
 * moment.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

import android.content.Context;

import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.nfc.NovoPenNfc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StoreManagerFile<T extends NovoPen> {
    static final String DIR_NAME = "devices";
    static final String FILE_NAME = "device-list";

    final static StoreManagerFile<NovoPen> instance = new StoreManagerFile<>();

    /**
     * Reloading only puts entries, so pens held here but absent from the file remain until
     * deleteAll.
     */
    private final Map<Long, NovoPenNfc> devices = new HashMap<>();
    private final File file;

    private StoreManagerFile() {
        final Context context = ComponentManager.getApplicationContext();

        final File dir = context.getDir(DIR_NAME, Context.MODE_PRIVATE);

        file = new File(dir, FILE_NAME);
    }

    List<NovoPenNfc> getRegisteredDevices() throws StoreException {
        // A missing file means no pens yet and is not an error; the map is left as it is.
        if (file != null && !file.exists()) {
            return new ArrayList<>();
        }

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Unchecked cast of the serialized list; a wrong type, a corrupt file or an I/O
            // failure all become StoreException.
            ArrayList<NovoPenNfc> objects = (ArrayList<NovoPenNfc>) in.readObject();
            for (NovoPenNfc object : objects) {
                this.devices.put(object.getSystemId(), object);
            }
        } catch (Exception e) {
            throw new StoreException("Error reading file with stored devices", e);
        }
        return new ArrayList<>(devices.values());
    }

    private void save() throws StoreException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // Writes every pen in the map, replacing the file's previous contents.
            out.writeObject(new ArrayList<>(devices.values()));
        } catch (Exception e) {
            throw new StoreException("Saving stored devices failed", e);
        }
    }

    private void updateRegisteredDevice(NovoPenNfc device) throws StoreException {
        devices.put(device.getSystemId(), device);
        save();
    }

    void deleteRegisteredDevice(T device) throws StoreException {
        if (device != null) {
            deleteRegisteredDevice(Long.valueOf(device.getSystemId()));
        }
    }

    void deleteRegisteredDevice(Long deviceId) throws StoreException {
        // First fetch the stored devices, so the pen is found even if nothing was read yet
        getRegisteredDevices();
        NovoPenNfc removed = devices.remove(deviceId);
        if (removed != null) {
            save();
        }
    }

    NovoPenNfc getRegisteredDeviceById(Long deviceId) throws StoreException {
        // First fetch possibly updated list of devices
        getRegisteredDevices();
        return devices.get(deviceId);
    }

    private boolean hasChanged(NovoPenNfc device) {
        NovoPenNfc persistedDevice = devices.get(device.getSystemId());
        // A pen not stored yet compares against null and counts as changed, so new pens are
        // written.
        return !device.equals(persistedDevice);
    }

    public void save(NovoPenNfc deviceNfc) throws StoreException {
        if (deviceNfc == null) {
            return;
        }
        // First fetch the stored devices, so rewriting the file keeps the other pens
        getRegisteredDevices();
        if (hasChanged(deviceNfc)) {
            updateRegisteredDevice(deviceNfc);
        }
    }

    void deleteAll() throws StoreException {
        if (file.exists()) {
            // If deletion fails, the exception is thrown before the map is cleared, so the cached
            // pens stay.
            if (!file.delete()) {
                throw new StoreException(
                        "Failed deleting the file", null);
            }
        }
        devices.clear();
    }
}
