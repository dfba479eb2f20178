package com.fenvevik.devicesync.connection;

import android.content.Context;

import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.protocol.command.impl.WriteRealTimeClockCommand;
import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.logging.LogManager;
import com.fenvevik.devicesync.b.StringKey;
import com.fenvevik.devicesync.model.CompletionDispatcher;
import com.fenvevik.devicesync.model.OneTouchDevice;

/**
 * <p/>
 * Connects to an instance of OneTouchDevice and writes the given time to its real-time clock.
 */
public final class ClockOperation extends DeviceOperation<Void> {

	/**
	 * Passed unchanged to WriteRealTimeClockCommand; the time format is defined by that command.
	 */
	private final long clockTime;
	/**
	 * Constructor
	 *
	 * @param context to be used for property access
	 * @param dispatcher which should be signaled with the results of this operation
	 * @param device which the command should be issued to
	 * @param time the time to write to the clock
	 */
	public ClockOperation(
			Context context,
			CompletionDispatcher<Void> dispatcher,
			OneTouchDevice device,
			long time) {
		super(context, dispatcher, device);
		LogManager.getInstance().logDebug(context,
				StringKey.CLOCK_OPERATION_STARTED.getString());	
		clockTime = time;
	}

	@Override
	void onStringRead(String result, DeviceCommand command) {}

	@Override
	void onBytesRead(byte[] data, AbstractCommand command) {}

	/**
	 * A single write command; CommandQueue therefore puts the die id read and premium mode enable
	 * in front of it.
	 */
	@Override
	AbstractCommand[] createCommands() {
		return new AbstractCommand[] {
				new WriteRealTimeClockCommand(clockTime)
		};
	}

	/**
	 * This operation has no result beyond success or failure.
	 */
	@Override
	Void buildResult() {
		return null;
	}
}
