/*
 * Builds a device scan filter for a device type. Every filter matches on one name, taken from
 * StringKey.ONE_TOUCH. The five listed types also require the serial and device-information
 * service UUIDs.
 */
package com.fenvevik.devicesync.connection.filter;

import com.fenvevik.devicesync.connection.ServiceUuids;
import com.fenvevik.devicesync.b.StringKey;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.model.DeviceScanFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeviceModelFactory {

    public static DeviceScanFilter createDeviceModel(OneTouchDeviceType type) {
        List<UUID> uuids = new ArrayList<>();
        List<String> names = new ArrayList<>();

        names.add(StringKey.ONE_TOUCH.getString());
        // Any type not named in the cases falls to default, which leaves the UUID list empty. Its
        // filter then matches on the name alone.
        switch (type) {
            case VERIO_FLEX:
            case ULTRA_PLUS_FLEX:
            case SELECT_PLUS_FLEX:
            case VERIO_REFLECT:
            case ULTRA_PLUS_REFLECT:
                uuids.add(ServiceUuids.serialUuid);
                uuids.add(ServiceUuids.deviceInfo);
                break;

            default:
                break;
        }

        return new DeviceScanFilter.Builder()
                .setType(type)
                .setServiceUuids(uuids)
                .setNames(names)
                .build();
    }
}
