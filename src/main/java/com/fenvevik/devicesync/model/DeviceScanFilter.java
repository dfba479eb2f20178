package com.fenvevik.devicesync.model;

import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;

import java.util.List;
import java.util.UUID;

/**
 * Filter made of a list of device names and a list of service UUIDs.
 */
public class DeviceScanFilter {
    /**
     * Either list may be null when its setter was never called.
     */
    private List<UUID> serviceUuids;
    private List<String> names;

    /**
     * The device type is accepted but not stored, so it has no effect on the filter.
     */
    private DeviceScanFilter(OneTouchDeviceType deviceType, List<UUID> serviceUuids,
                             List<String> names) {
        this.serviceUuids = serviceUuids;
        this.names = names;
    }

    public List<String> getNames() {
        return names;
    }

    public List<UUID> getServiceUuids() {
        return serviceUuids;
    }

    public static final class Builder {
        private OneTouchDeviceType type;
        private List<UUID> serviceUuids;
        private List<String> names;

        public Builder() {
        }

        /**
         * The device type to filter for. It is not kept by the built filter.
         *
         * @param type the type of device.
         */
        public Builder setType(OneTouchDeviceType type) {
            this.type = type;
            return this;
        }

        /**
         * A list of {@link String Strings} containing device names.
         *
         * @param names a list of device names.
         */
        public Builder setNames(List<String> names) {
            this.names = names;
            return this;
        }

        /**
         * The lists are passed through without copying, so the filter shares them with the caller.
         */
        public DeviceScanFilter build() {
            return new DeviceScanFilter(type, serviceUuids, names);
        }

        /**
         * A list of {@link UUID UUIDs} representing services.
         *
         * @param serviceUuids a list of service UUIDs.
         */
        public Builder setServiceUuids(List<UUID> serviceUuids) {
            this.serviceUuids = serviceUuids;
            return this;
        }
    }
}
