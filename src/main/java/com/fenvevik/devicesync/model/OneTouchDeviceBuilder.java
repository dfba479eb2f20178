/*
 * Gathers device fields through chained setters and passes them to the package-private
 * OneTouchDevice constructor in build. Nothing is validated, and any field left unset is null. The
 * serial number set here is the value the built device's equality, hash and ordering are based on.
 */
package com.fenvevik.devicesync.model;

import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;

public final class OneTouchDeviceBuilder {

    private String name = null;
    private String manufacturer = null;
    private String modelNumber = null;
    private String serialNumber = null;
    private String identifier = null;
    private OneTouchDeviceType deviceType = null;
    private byte[] scanData = null;

    public OneTouchDevice build() {
        return new OneTouchDevice(name, manufacturer, modelNumber, serialNumber, identifier,
                                   deviceType, scanData);
    }

    public OneTouchDeviceBuilder setDeviceType(OneTouchDeviceType deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public OneTouchDeviceBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * The array reference is passed straight through, and the device constructor stores it as-is,
     * so later changes to the array show through the built device.
     */
    public OneTouchDeviceBuilder setScanData(byte[] scanData) {
        this.scanData = scanData;
        return this;
    }

    public OneTouchDeviceBuilder setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public OneTouchDeviceBuilder setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    public OneTouchDeviceBuilder setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        return this;
    }

    public OneTouchDeviceBuilder setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }
}
