package com.fenvevik.devicesync.enumeration;

/**
 * List of device Packet Types.
 *
 * These identify the structure of the commands/responses.
 */
public enum PacketType {
    /**
     * UNKNOWN stays first so ordinal 0 means an unrecognised packet.
     */
    UNKNOWN,
    BEGIN_SEQUENCE,
    TRANSFER,
    ACKNOWLEDGE,
    NOT_ACKNOWLEDGE;
}
