/*
 * Runs one request/reply exchange with the pen as a template: a subclass supplies the request that
 * writes or selects a file, and a parser for the reply. execute drives the rest of the sequence.
 * It sends that request, optionally sleeps, asks for the reply's length, reads the reply in chunks
 * and parses it. It then updates the shared PHDSession from the parsed header and finally sends
 * UPDATE_NDEF. Subclasses differ only in the request they build and the type they parse into.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import android.util.Log;

import com.pelbera.digitalhealth.novopen.sdk.DebugExecutor;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequestBuilder;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.FileLengthResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.Tag4DataStream;

import java.io.IOException;

abstract class AbstractReadFile<T extends NDEFFile> {

    private static final String TAG = AbstractReadFile.class.getSimpleName();

    /**
     * Largest number of bytes asked for in a single binary read; a longer reply is read in several
     * parts and joined in order.
     */
    private static final int MAX_FILE_LENGTH = 0xFF;

    protected abstract ApduRequest<?> getFileRequest(PHDSession phdSession);

    /**
     * Hook for a delay between the request and the length read; the default of zero skips the
     * sleep entirely.
     */
    protected long waitAfterGetFileRequestInMillis() {
        return 0;
    }

    protected abstract T handleResponse(ByteArray bytes);

    public T execute(PHDSession phdSession) throws IOException, ApduException {
        getFileRequest(phdSession).execute(phdSession.getIsoDep());

        long waitAfterGetFileRequestInMillis = waitAfterGetFileRequestInMillis();
        if (waitAfterGetFileRequestInMillis > 0) {
            try {
                DebugExecutor.execute(() -> {
                    Log.d(TAG, "SLEEPING: " + waitAfterGetFileRequestInMillis);
                });
                // An interrupt during the sleep is rethrown as an ApduException, so callers handle
                // it like any other failed exchange.
                Thread.sleep(waitAfterGetFileRequestInMillis);
            } catch (InterruptedException e) {
                throw new ApduException("WAIT EXCEPTION", e);
            }
        }

        FileLengthResponse fileLengthResponse = ApduRequest.READ_FILE_LENGTH.execute(phdSession.getIsoDep());

        ByteArray fileBytes = ByteArray.of(new byte[0]);

        int fileLengthRemaining = fileLengthResponse.getFileLength();
        // Worked example: a 600-byte file is read as parts of 255, 255 and 90 bytes, and the loop
        // stops once nothing remains. A length of 0 skips the loop and hands an empty array to
        // handleResponse.
        int partLength = Math.min(MAX_FILE_LENGTH, fileLengthRemaining);

        for (int offset = 0; partLength > 0; offset++) {
            fileBytes = fileBytes.concat(ApduRequestBuilder.createReadBinaryRequest("READ_FILE", Tag4DataStream::new)
                    .setParameters(ByteArray.of(offset, 2 - offset))
                    .setExpectedResponseLength(partLength)
                    .build()
                    .execute(phdSession.getIsoDep()).getResponseBytes());
            fileLengthRemaining -= partLength;
            partLength = Math.min(MAX_FILE_LENGTH, fileLengthRemaining);
        }

        T response = handleResponse(fileBytes);
        int phdHeader = response.getPhdHeader();
        // A header of 0 starts the session; any other value is handed to the session as the
        // agent's message count.
        if (phdHeader == 0) {
            phdSession.start();
        } else {
            phdSession.setMessageCountFromAgentResponse(phdHeader);
        }

        // Sent at the end of every exchange, only after the reply has been fully read and parsed.
        ApduRequest.UPDATE_NDEF.execute(phdSession.getIsoDep());

        return response;
    }
}
