/*
 * Interprets a complete response frame handed over as one byte array. The status byte at index 4
 * maps to a ResponseCode. extractPayload returns the data between the header and the end marker
 * only when the frame passes Frame's structural checks and the status is OK. getError turns the
 * stored status into a OneTouchError. The constructor sets neither firstByte nor receivedCount, so
 * both stay zero unless segments are appended.
 */
package com.fenvevik.devicesync.connection.frame;

import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.enumeration.ResponseCode;
import com.fenvevik.devicesync.exception.SyncException;

public class ResponseFrame extends Frame {
    public ResponseFrame(byte[] completedFrameData) {
        payload = completedFrameData;
    }

    private void parseStatus() {
        ResponseCode code;

        // An unlisted value returns early and leaves status unchanged. On a first call that means
        // null, which getError reports as OPERATION_FAILED.
        switch (payload[4]) {
            case 0x6:
                code = ResponseCode.OK;
                break;
            case 0x7:
                code = ResponseCode.NOT_AUTHORIZED;
                break;
            case 0x8:
                code = ResponseCode.NOT_SUPPORTED;
                break;
            case 0x9:
                code = ResponseCode.INVALID_PARAMETERS;
                break;
            case 0xA:
                code = ResponseCode.INSUFFICIENT_POWER;
                break;
            case 0xF:
                code = ResponseCode.FAILED;
                break;
            default:
                return;
        }

        this.status = code;
    }

    public byte[] extractPayload(final byte[] completePayload) throws SyncException {
        parseStatus();
        byte[] extracted = null;

        // Returns null unless every check passes. Otherwise it copies bytes 5 through length−4 of
        // the argument, dropping the five leading bytes and the end marker plus CRC; a 12-byte
        // array yields the 4 bytes at indices 5–8.
        if (isComplete() && this.status == ResponseCode.OK && payload.length > 7) {
            extracted = new byte[completePayload.length - 8];
            int extractIndex = 0;

            // jump over the frame-wrapping bytes
            for (int i = 5; i < completePayload.length - 3; i++) {
                extracted[extractIndex++] = completePayload[i];
            }
        }

        return extracted;
    }

    /**
     * Stays null until parseStatus sees one of the listed codes.
     */
    private ResponseCode status;

    public OneTouchError getError() {
        if (status == null) {
            return OneTouchError.OPERATION_FAILED;
        }
        switch (status) {
            case INVALID_PARAMETERS:
                return OneTouchError.INVALID_PARAMETER;
            case INSUFFICIENT_POWER:
                return OneTouchError.INSUFFICIENT_POWER;
            default:
                return OneTouchError.OPERATION_FAILED;
        }
    }

    public boolean sequenceMatches() {
        return (this.firstByte == this.receivedCount);
    }
}
