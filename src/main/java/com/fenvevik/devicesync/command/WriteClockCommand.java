package com.fenvevik.devicesync.command;

import android.content.Context;

import com.fenvevik.devicesync.model.CompletionListener;
import com.fenvevik.devicesync.model.OneTouchDevice;

/**
 * Request to set a meter's clock to a time in milliseconds since the epoch.
 */
public class WriteClockCommand extends Command<Void> {
    /**
     * Milliseconds since the epoch. TimestampValidator.isValid tells whether it fits the meter's
     * clock, and rejects null.
     */
    private final Long timestamp;

    public WriteClockCommand(Context context, OneTouchDevice device, CompletionListener<Void> listener, Long timestamp) {
        super(context, device, listener, CommandType.WRITING_CLOCK);
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
