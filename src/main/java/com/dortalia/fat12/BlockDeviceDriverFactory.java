/*
 * Wraps a UsbCommunication in a ScsiBlockDevice and returns it as a BlockDeviceDriver.
 */
package com.dortalia.fat12;

public class BlockDeviceDriverFactory {

    public static BlockDeviceDriver createBlockDevice(UsbCommunication communication){
        return new ScsiBlockDevice(communication);
    }
}
