package com.fenvevik.devicesync.connection;

import android.content.Context;

import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.listener.OperationListener;
import com.fenvevik.devicesync.logging.LogManager;
import com.fenvevik.devicesync.b.StringKey;
import com.fenvevik.devicesync.model.BloodGlucoseRecordResponse;
import com.fenvevik.devicesync.model.CompletionDispatcher;
import com.fenvevik.devicesync.model.OneTouchDevice;

/**
 * <p/>
 * Handles communication with a ONE TOUCH bluetooth device.
 * The results of the communication must be kept and interpreted in an extension. 
 *
 * @param <T> is the type of the result of this operation
 */
abstract class DeviceOperation<T> {

	protected final OneTouchDevice device;
	private final Context context;
	private final CompletionDispatcher<T> dispatcher;

	/**
	 * Constructor
	 *
	 * @param context to be used for property access
	 * @param dispatcher which should be signaled with the results of this operation
	 * @param device which the command should be issued to
	 */
	DeviceOperation(Context context,
			CompletionDispatcher<T> dispatcher,
			OneTouchDevice device) {
		this.context = context;
		this.dispatcher = dispatcher;
		this.device = device;
	}

	/**
	 * String result was read back from the device
	 * @param result the string read
	 * @param commandType the type of command read
	 */
	abstract void onStringRead(String result, DeviceCommand commandType);

	/**
	 * Bytes, or an encoded result was read back from the device
	 * @param data the data read
	 * @param command the command read
	 */
	abstract void onBytesRead(byte[] data, AbstractCommand command);

	/**
	 * Creates an array of the commands in the order they should be issued.
	 * @return an array of the commands in the order they should be issued.
	 */
	abstract AbstractCommand[] createCommands();

	/**
	 * Used to establish the object being created in the operation to propagate out to listeners as the result.
	 * @return the result of the operation
	 */
	abstract T buildResult();

	/**
	 * Performs the operation.  This works by starting the GattSessionManager with the queue of commands
	 * created by createCommands(), and reporting success or failure to the dispatcher.
	 */
	public void execute (final OperationListener listener) {

		// A new queue per execution so the command state is reset through initQueue.
		CommandQueue commandQueue = CommandQueue.builder()
				.setDeviceType(device.getType())
				.setCommands(createCommands())
				.build();

		// The shared session manager runs one session at a time; starting another replaces the
		// callback and queue of any session still running.
		GattSessionManager.getInstance(context).start(device.getIdentifier(), 
				commandQueue, new GattSessionManager.SessionCallback() {
			@Override
			public void onSuccess() {
				dispatcher.reportSuccess(device);
				// Both success reports are sent, the plain one first.
				dispatcher.reportSuccessWithData(device, buildResult());
				LogManager.getInstance().logDebug(context, 
						StringKey.OPERATION_COMPLETE.getString());
				if (listener != null) {
					listener.onComplete();
				}
			}

			@Override
			public void onError(OneTouchError errorType) {
				// A glucose record operation that already read some records reports them as a
				// partial failure instead of losing them.
				if (DeviceOperation.this instanceof BloodGlucoseRecordOperation  
						&& !((BloodGlucoseRecordResponse)buildResult())
						.getBloodGlucoseRecords().isEmpty()) {
					dispatcher.reportPartialFailure(errorType, device, buildResult());
				} else {
					dispatcher.reportError(errorType);
				}
				LogManager.getInstance().logDebug(context, 
						String.format(StringKey.OPERATION_FAILED.getString(), errorType.name()));
				// The listener is told the operation is finished on both success and error.
				if (listener != null) {
					listener.onComplete();
				}
			}

			@Override
			public void onStringRead(String result, DeviceCommand commandType) {
				DeviceOperation.this.onStringRead(result, commandType);
			}

			@Override
			public void onBytesRead(byte[] result, AbstractCommand command) {
				DeviceOperation.this.onBytesRead(result, command);		
			}
		});
	}

}
