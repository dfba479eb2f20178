/*
 * Base for meter commands: a subclass builds a request byte array and hands it to parse, which
 * wraps it in a RequestFrame and wraps that frame's payload in a ResponseFrame. Both frames and a
 * write flag are kept for later reads through getPacket, getData and isWrite. Service and
 * characteristic UUIDs start as the serial service and the bridgeRx characteristic, and subclasses
 * can replace them. Subclasses that build their packet in an overridden setDeviceType have a null
 * packet until that method is called.
 */
package com.fenvevik.devicesync.protocol.command;

import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.connection.GattUuids;
import com.fenvevik.devicesync.connection.ServiceUuids;
import com.fenvevik.devicesync.connection.frame.RequestFrame;
import com.fenvevik.devicesync.connection.frame.ResponseFrame;

import java.util.UUID;

public abstract class AbstractCommand {
    private boolean write;
    private RequestFrame packet;
    private ResponseFrame data;
    /**
     * Protected so subclasses can branch on it while parsing; it stays null until setDeviceType is
     * called.
     */
    protected OneTouchDeviceType deviceType;
    protected UUID serviceUuid = ServiceUuids.serialUuid;
    protected UUID characteristicUuid = GattUuids.bridgeRx;

    public AbstractCommand() {
        UUID writeUuid = GattUuids.bridgeTx;
    }

    public RequestFrame getPacket() {
        return this.packet;
    }

    public abstract DeviceCommand getCommandType();

    public void setDeviceType(OneTouchDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    protected void setUuid(UUID uuid) {
    }

    /**
     * A later call replaces the earlier packet, data and write flag, so commands can rebuild their
     * request when a key or device type changes. The ResponseFrame is made from the request's own
     * payload, not from a device reply.
     */
    public void parse(byte[] packetBytes, boolean write) {
        this.write = write;
        this.packet = new RequestFrame(packetBytes);
        this.data = new ResponseFrame(this.packet.getPayload());
    }

    public ResponseFrame getData() {
        return this.data;
    }

    protected void setCharacteristicUuid(UUID characteristicUuid) {
        this.characteristicUuid = characteristicUuid;
    }

    public UUID getCharacteristicUuid() {
        return this.characteristicUuid;
    }

    protected void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public UUID getServiceUuid() {
        return this.serviceUuid;
    }

    public boolean isWrite() {
        return this.write;
    }

    @Override
    public String toString() {
        // Uses only the subclass's command type, so it works even before parse has run.
        return this.getCommandType().toString();
    }
}
