/*
 * Describes a command aimed at the software revision characteristic of the device-information
 * service, and reports its type as READ_SOFTWARE_REVISION; the constructor does all setup.
 */
package com.fenvevik.devicesync.connection.command.deviceinfo;

import com.fenvevik.devicesync.connection.GattUuids;
import com.fenvevik.devicesync.connection.ServiceUuids;
import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.enumeration.DeviceCommand;

public final class ReadSoftwareRevisionCommand extends AbstractCommand {

    public ReadSoftwareRevisionCommand() {
        super();
        setServiceUuid(ServiceUuids.deviceInfo);
        setCharacteristicUuid(GattUuids.softwareRevision);
        // The command's own UUID reuses the characteristic UUID instead of a separate value.
        setUuid(GattUuids.softwareRevision);
    }

    @Override
    public DeviceCommand getCommandType() {
        return DeviceCommand.READ_SOFTWARE_REVISION;
    }
}
