package com.fenvevik.devicesync.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.protocol.command.impl.DieIdCommand;
import com.fenvevik.devicesync.protocol.command.impl.EnablePremiumModeCommand;
import com.fenvevik.devicesync.connection.frame.RequestFrame;
import com.fenvevik.devicesync.connection.frame.ResponseFrame;
import com.fenvevik.devicesync.connection.frame.Segment;
import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.enumeration.TransferState;
import com.fenvevik.devicesync.exception.SyncException;
import com.fenvevik.devicesync.verification.LicenseChecker;
import com.fenvevik.devicesync.logging.LogManager;
import com.fenvevik.devicesync.b.StringKey;
import com.fenvevik.devicesync.model.GattCharacteristicCallback;
import com.fenvevik.devicesync.util.BleUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Manages a BLE ICD connection, including establishing a GATT connection with the device via the
 * phone's Bluetooth adapter and communicating bytes down with the device.
 * <br /><br />
 * The connection is started on the main looper. A TimeoutTimer is created together with a
 * TimeoutListener; it is restarted on progress and, when it runs out, the operation is reported
 * as failed to connect or timed out.
 */
public final class GattSessionManager {
	/**
	 * One shared manager per process; the context passed on the first getInstance call is kept for
	 * all later sessions.
	 */
	private static GattSessionManager instance;
	private final Context context;
	private BluetoothGatt gatt;
	private GattCharacteristicCallback serviceModel;
	private boolean writeInProgress;
	/**
	 * Bytes waiting for the current characteristic write to finish, sent in arrival order from
	 * onCharacteristicWrite.
	 */
	private LinkedList<byte[]> pendingWrites = new LinkedList<byte[]>();
	private boolean connected;
	private String deviceAddress;
	private BluetoothAdapter adapter;
	private CommandQueue commandQueue;
	private String dieId;
	private boolean connecting;
	/**
	 * GATT objects keyed by device address so a later session can reuse a connection instead of
	 * calling connectGatt again; cleared only by disconnectAll.
	 */
	private Map<String,BluetoothGatt> gattCache;
	private TimeoutTimer timeout;
	private SessionCallback callback;
	private TransferState currentState;

	/**
	 * Interface used to callback to the DeviceOperation either on error or success.
	 */
	interface SessionCallback {
		/* Reports all queued commands have completed. */
		void onSuccess();
		/* Reports the operation has failed. */
		void onError(OneTouchError errorType);
		/* Reports a string value was read back from the device */
		void onStringRead(String value, DeviceCommand commandType);
		/* Reports an array of bytes was read back from the device */
		void onBytesRead(byte[] value, AbstractCommand command);
	}

	/**
	 * Constructor.
	 * @param ctx Context the manager is operating in.
	 */
	private GattSessionManager(Context ctx) { 
		context = ctx;
		gattCache = new HashMap<String,BluetoothGatt>();	
	}

	/**
	 * Handles a GATT callback failure. Nothing is reported if the timeout has already run out.
	 * @param gatt	the GATT object of the connection
	 * @param decrement	not used
	 * @param defaultType	the error to report
	 */
	private void handleFailure(BluetoothGatt gatt, boolean decrement, OneTouchError defaultType) {
		// Once the timer has fired, its listener has already reported the error, so a late
		// callback failure must not report a second one.
		if (timeout != null && timeout.isTimedOut()) {
			return;
		} else {
			onError(defaultType);
			return;
		}
	}

	/**
	 * Route the characteristic to it's correct destination model.
	 * @param chara Is the characteristic to route.
	 */
	private void dispatchCharacteristic(BluetoothGattCharacteristic chara) {
		// Characteristics are matched by UUID; any characteristic that matches none of these four
		// is ignored.
		if(GattUuids.recordAccessControlPoint.compareTo(chara.getUuid()) == 0) {
			serviceModel.onCharacteristicRead(chara);
		} else if (GattUuids.glucoseMeasurement.compareTo(chara.getUuid()) == 0) {
			serviceModel.onCharacteristicWrite(chara);
		} else if (GattUuids.bridgeTx.compareTo(chara.getUuid()) == 0) {
			serviceModel.onCharacteristicChanged(chara);
			// Notifications on bridgeTx are how device responses and acks arrive; the resulting
			// descriptor write triggers onDescriptorWrite, which starts the command queue.
			enableNotifications(chara);
		} else if (GattUuids.bridgeRx.compareTo(chara.getUuid()) == 0) {
			chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			// bridgeRx is kept as the characteristic that writeData writes to, so writes fail with
			// a null characteristic if discovery never finds it.
			serviceModel.setCharacteristic(chara);
		} 
	}

	/**
	 * Sends an acknowledgement packet to the device to retrieve the next segment or indicate the
	 * sequence is finished, or sends the current command.
	 * <br /><br />
	 * If all commands are finished, success is reported and the timeout is cancelled.
	 * 
	 * @param segment			the segment to be acknowledged, if any
	 * @param state				what to send next
	 */
	private void handleAcknowledgement(Segment segment, TransferState state) {
		// The state is stored first so onCharacteristicWrite knows what the write just sent was
		// for.
		currentState = state;
		// An empty queue ends the session before the state is acted on, so a final acknowledgement
		// is not written once the last command has been advanced.
		if(commandQueue.isDone()) {
			callback.onSuccess();
			timeout.cancel();
			pauseBriefly();
			adapter.cancelDiscovery();
			return;
		}
		switch (state) {
		case SEND_ICD_COMMAND:
			sendCommand();
			break;
		case SEND_ACKNOWLEDGEMENT_AND_WAIT:
			if (segment != null) {
				LogManager.getInstance().logDebug(context, 
						String.format(StringKey.SENT_ACK_AND_WAITING.getString(), 
								BleUtil.bytesToHex(segment.getData())));
				writeData(segment.getHeader());
			}
			break;
		case SEND_ACKNOWLEDGEMENT_AND_FAIL:
			if (segment != null) {
				LogManager.getInstance().logDebug(context, 
						String.format(StringKey.SENT_ACK_AND_FAILED.getString(), 
								BleUtil.bytesToHex(segment.getData())));
				writeData(segment.getHeader());
			}
			break;
		case SEND_ACKNOWLEDGEMENT_AND_SUCCEED:
			if (segment != null) {
				LogManager.getInstance().logDebug(context, 
						String.format(StringKey.SENT_ACK_AND_SUCCEEDED.getString(), 
								BleUtil.bytesToHex(segment.getData())));
				writeData(segment.getHeader());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Cancel the timeout if not cancelled, and report the error to the callback.
	 * 
	 * @param errorType the error to report
	 */
	private void onError(OneTouchError errorType) {
		if (timeout != null && !timeout.isTimedOut()) {
			timeout.cancel();
		}
		// When the license check fails, the specific error is replaced by OPERATION_FAILED.
		OneTouchError errType = (!LicenseChecker.isLicensed(context)) ?
				OneTouchError.OPERATION_FAILED : errorType;
		callback.onError(errType);
	}

	/**
	 * Handles the services discovered from the scan.
	 *
	 * @param services Are the services discovered.
	 */
	private void handleServices(List<BluetoothGattService> services) {
		// A fresh model per discovery, so characteristics from an earlier session are not reused.
		serviceModel = new GattCharacteristicCallback();
		if(services != null) {
			LogManager.getInstance().logDebug(context,
					String.format(StringKey.DISCOVERED_SERVICES.getString(), services.size()));
			for (BluetoothGattService service : services) {
				List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
				for (BluetoothGattCharacteristic aChara : characteristics) {
					dispatchCharacteristic(aChara);
				}
				LogManager.getInstance().logDebug(context, 
						String.format(StringKey.DISCOVERED_CHARACTERISTICS.getString(), 
								service.getCharacteristics().size()));
			}
		} else {
			handleFailure(gatt, true, OneTouchError.OPERATION_FAILED);
		}
	}

	/**
	 * Parses the response properly conforming to ICD messaging protocol.
	 * @param bytes the received packet
	 */
	private void handleResponse(byte[] bytes) {
		Segment segment = new Segment(bytes);
		byte[] data = null;
		// Defaults to a failing acknowledgement; only a complete, valid frame with a payload moves
		// to success.
		TransferState nextState = TransferState.SEND_ACKNOWLEDGEMENT_AND_FAIL;
		if (segment.isValid()) {
			ResponseFrame frame = commandQueue.peekCommand().getData();
			frame.appendSegment(segment);
			// Segments are appended until the frame's sequence is complete; until then the device
			// is acknowledged and asked for more.
			if (!frame.sequenceMatches()) {
				nextState = TransferState.SEND_ACKNOWLEDGEMENT_AND_WAIT;
			} else {
				try {
					data = frame.extractPayload(frame.getPayload());
					AbstractCommand command = commandQueue.peekCommand();
					if (data != null) {
						switch (command.getCommandType())
						{
						case READ_DIE_ID:
							DieIdCommand dieIdCommand = (DieIdCommand)command;
							// The die id is kept so a later ENABLE_PREMIUM_MODE command in the
							// same session can be given it as its key.
							dieId = dieIdCommand.parseDieId(data);
							break;
						default:
							break;
						}
						callback.onBytesRead(data, command);
						LogManager.getInstance().logDebug(context, 
								String.format(StringKey.VALUE_UPDATED.getString(), 
										BleUtil.bytesToHex(data)));
						nextState = TransferState.SEND_ACKNOWLEDGEMENT_AND_SUCCEED;
					} else {
						OneTouchError errorType = frame.getError();
						nextState = TransferState.SEND_ACKNOWLEDGEMENT_AND_FAIL;
						// The failing acknowledgement is written before the error is reported, so
						// the device still sees the segment acknowledged.
						handleAcknowledgement(segment, nextState);
						handleFailure(gatt, true, errorType);
						return;
					}
				} catch (SyncException e) {
					nextState = TransferState.SEND_ACKNOWLEDGEMENT_AND_FAIL;
					// With a null segment handleAcknowledgement writes nothing, so a malformed or
					// unparseable packet gets no acknowledgement.
					segment = null;
				}
			}
		} else {
			// Invalid segment
			nextState = TransferState.SEND_ACKNOWLEDGEMENT_AND_FAIL;
			segment = null;
		} 
		handleAcknowledgement(segment, nextState);
	}

	/**
	 * Resets the connection state and performs the connection, re-using a cached GATT object
	 * if there is one. Starts a new timeout.
	 */
	private void connect() {
		// Flags and queued writes are cleared because the instance is shared and a previous session
		// may have ended mid-write or while connected.
		writeInProgress = false;
		pendingWrites.clear();
		connected = false;
		if (!checkBluetooth()) {
			// the error has already been reported
			return;
		}	
		BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
		if (device == null) {
			callback.onError(OneTouchError.NO_ERROR);
		} else {
			final Looper looper = context.getMainLooper();
			// GATT work and the timer are created on the main looper.
			new Handler(looper).post(new Runnable() {
				@Override
				public void run() {
					if(gattCache.get(deviceAddress) != null) {
						// a gatt connection was previously established, re-use the gatt object		
						gatt = gattCache.get(deviceAddress);
						// A cached GATT is assumed to be still connected, so it goes straight to
						// service discovery and connecting is left unchanged.
						gatt.discoverServices();
					} else {
						// autoConnect is true, so the connection may complete later than a direct
						// connect would; the timeout bounds the wait.
						gatt = device.connectGatt(context, true, gattCallback);
						connecting = true;
						gattCache.put(deviceAddress, gatt);
					}
					// A timer left over from a previous session is cancelled so it cannot report
					// into the new session.
					if (timeout != null && !timeout.isTimedOut()) {
						timeout.cancel();
					}
					timeout = new TimeoutTimer(looper, new TimeoutTimer.TimeoutListener() {
						@Override
						public void onTimeout() {
							// Report a timeout once connected, otherwise a failed connection
							adapter.cancelDiscovery();
							// connected is set by a successful connection state change or service
							// discovery; before that a timeout means the link never came up.
							OneTouchError error = (connected)
									? OneTouchError.OPERATION_TIMED_OUT :
										OneTouchError.FAILED_TO_CONNECT;
							onError(error);
						}});
				}
			});
		}
	}

	/**
	 * Enables notifications for the characteristic by writing its client configuration descriptor.
	 * @param chara the characteristic to get notifications from
	 */
	private void enableNotifications(BluetoothGattCharacteristic chara) {
		gatt.setCharacteristicNotification(chara, true);	
		BluetoothGattDescriptor clientConfig 
		= chara.getDescriptor(GattUuids.clientCharacteristicConfig);
		clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(clientConfig);
	}

	/**
	 * Checks that Bluetooth is supported and enabled and that the check of LicenseChecker passes;
	 * otherwise reports the error.
	 * @return if the connection can be made.
	 */
	private boolean checkBluetooth() {
		BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		OneTouchError error;
		if (btManager != null) {
			adapter = btManager.getAdapter();
			if (adapter != null) {
				if (!adapter.isEnabled()) {
					error = (OneTouchError.BLUETOOTH_OFF);
				} else if (!LicenseChecker.isLicensed(context)) {
					error = 
							(OneTouchError.OPERATION_FAILED);					
				} else {
					return true;
				}
			} else {
				error = OneTouchError.BLUETOOTH_NOT_SUPPORTED;
			}
		} else {
			error = OneTouchError.BLUETOOTH_NOT_SUPPORTED;
		}
		onError(error);
		return false;
	} 

	/**
	 * Logs the finished command, removes it from the queue and sends the next one.
	 */
	private void onCommandSucceeded() {
		LogManager.getInstance().logDebug(context, StringKey.COMMAND_SUCCEEDED.getString());
		// The finished command is removed before the next send, so peekCommand then returns the
		// following one.
		commandQueue.advance();
		handleAcknowledgement(null, TransferState.SEND_ICD_COMMAND);
	}

	/**
	 * Pauses the current thread for 300 ms.
	 */
	private void pauseBriefly() {
		try {Thread.sleep(300);} catch (Exception e) {}   
	}

	/**
	 * Writes the bytes to the device, or queues them while another write is in progress.
	 * @param bytes the bytes to write
	 */
	private void writeData(byte[] bytes) {
		// Android GATT allows one outstanding write at a time, so further writes wait here until
		// onCharacteristicWrite.
		if (writeInProgress) {
			pendingWrites.add(bytes);
			return;
		}
		BluetoothGattCharacteristic characteristic = serviceModel.getCharacteristic();
		characteristic.setValue(bytes);
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		// The flag only becomes true if the stack accepted the write; a rejected write leaves it
		// false and gets no callback.
		writeInProgress = gatt.writeCharacteristic(characteristic);	
	}

	/**
	 * Dispatches the current command to communicate over bluetooth. If it has no packet the command
	 * reads the characteristic from the service, otherwise the next segment of the packet is written.
	 */
	private void sendCommand() {
		AbstractCommand command = commandQueue.peekCommand();
		LogManager.getInstance().logDebug(context, String.format(StringKey.COMMAND_STARTED.getString(), command.getCommandType().name()));
		// The premium mode key is taken from the die id read earlier in this session; CommandQueue
		// queues the die id read directly before it.
		if (command.getCommandType() == DeviceCommand.ENABLE_PREMIUM_MODE) {	
			EnablePremiumModeCommand premiumModeCommand = (EnablePremiumModeCommand)command;
			if(!premiumModeCommand.getKey().equals(dieId)) {
				premiumModeCommand.setKey(dieId);
			}
		}
		RequestFrame packet = command.getPacket();
		if(packet != null) {
			Segment segment = packet.nextSegment();

			if (segment != null) {
				if(segment.getType() != null) {
					LogManager.getInstance().logDebug(context, 
							String.format(StringKey.SENT_PACKET.getString(), 
									BleUtil.bytesToHex(segment.getHeader())));
				}
				currentState = TransferState.WAITING_FOR_ACKNOWLEDGEMENT;
				writeData(segment.getData());
			} else {
				// All request segments are sent; the command now waits for the device's response
				// notifications.
				currentState = TransferState.WAITING_FOR_RESPONSE;
			}
		} else {
			// Commands without a request frame are plain GATT reads of a standard characteristic.
			BluetoothGattService serv = gatt.getService(command.getServiceUuid());
			try {
				gatt.readCharacteristic(serv.getCharacteristic(command.getCharacteristicUuid()));
			} catch (Exception e) {
				handleFailure(gatt, true, OneTouchError.OPERATION_FAILED);
			}
		}
	}

	/**
	 * Disconnects and closes the cached GATT objects and clears the cache.
	 */
	public void disconnectAll() {
		for (BluetoothGatt cached : gattCache.values()) {
			cached.disconnect();
			cached.close();
		}
		gattCache.clear();
	}

	/**
	 * Callback instance for GATT object.
	 * <br /><br />
	 * 1)	onConnectionStateChange: when connected, discovers the services; when disconnected,
	 *        connects again.
	 * 2)	onCharacteristicRead: reports string values read from the device.
	 * 3)	onCharacteristicWrite: sends the next queued write and moves the transfer on.
	 * 4)	onCharacteristicChanged: handles a response packet or an acknowledgement from the device.
	 * 5)	onDescriptorWrite: after notifications are enabled, starts sending the commands.
	 * 6)	onServicesDiscovered: routes the discovered characteristics.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			timeout.restart();
			byte[] data = characteristic.getValue();
			// A single byte is an ack of the last written segment; anything longer is a response
			// segment.
			if (data.length > 1) { // if this is a message from the device, not just an ack
				handleResponse(data);
			} else { // device is ack'ing the last write
				RequestFrame requestFrame = commandQueue.peekCommand().getPacket();
				byte[] bheader = requestFrame.getCurrentSegment().getHeader();
				// The ack is matched against the first header byte of the current segment; a
				// mismatched ack is ignored and the timeout decides.
				if (data[0] == bheader[0]) {
					handleAcknowledgement(null, TransferState.SEND_ICD_COMMAND);
				}
			}
		} 

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			AbstractCommand command = commandQueue.peekCommand();
			DeviceCommand commandType = command.getCommandType();

			if(status == BluetoothGatt.GATT_SUCCESS) {
				timeout.restart();
				if (commandType == DeviceCommand.READ_SOFTWARE_REVISION
						|| commandType == DeviceCommand.READ_MANUFACTURER_NAME)
				{
					callback.onStringRead(characteristic.getStringValue(0), commandType);
					onCommandSucceeded();
				}
			} else {
				handleFailure(gatt, true, OneTouchError.OPERATION_FAILED);
			}
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			writeInProgress = false;
			// The next queued write goes out even if this write failed.
			if (!pendingWrites.isEmpty()) {
				// send the next queued packet
				writeData(pendingWrites.pop());
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The timer is not restarted after sending a failing acknowledgement, so a stalled
				// failure still ends by timeout.
				if (currentState != TransferState.SEND_ACKNOWLEDGEMENT_AND_FAIL) {
					timeout.restart();
				}
				if (currentState == TransferState.SEND_ACKNOWLEDGEMENT_AND_SUCCEED) {
					onCommandSucceeded();
				}
				else if (currentState == TransferState.SEND_ICD_COMMAND) {
					// send the next command
					handleAcknowledgement(null, TransferState.SEND_ICD_COMMAND);
				}
			} else {
				handleFailure(GattSessionManager.this.gatt, true, OneTouchError.OPERATION_FAILED);
			}
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			// Only the first state change after connectGatt is handled; later disconnects are not
			// acted on.
			if (connecting) {
				connecting = false;
				if (status == BluetoothGatt.GATT_SUCCESS) {
					connected = true;
					if (newState == BluetoothProfile.STATE_CONNECTED) {					
						LogManager.getInstance().logDebug(context,
								String.format(StringKey.CONNECTED_TO.getString(), gatt.getDevice().getName()));
						pauseBriefly();
						gatt.discoverServices();
						timeout.restart();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						timeout.cancel();
						// A disconnect reported with success status starts a full reconnect, which
						// also builds a new timer.
						connect();
					}
				} else {
					handleFailure(gatt, true, OneTouchError.FAILED_TO_CONNECT);
				}
			}
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// This callback happens after enabling notifications,
			// it starts sending the queued commands
			if(GattUuids.clientCharacteristicConfig.compareTo(descriptor.getUuid()) == 0) {
				timeout.restart();
				handleAcknowledgement(null, TransferState.SEND_ICD_COMMAND);
			} else {
				// Any descriptor other than the client configuration is treated as a failure.
				handleFailure(GattSessionManager.this.gatt, true, OneTouchError.OPERATION_FAILED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				connected = true;
				pauseBriefly();
				handleServices(gatt.getServices());
				timeout.restart();
			} else {
				handleFailure(gatt, false, OneTouchError.OPERATION_FAILED);
			}
		}	
	};

	public void start(String macAddress, CommandQueue queue, SessionCallback cb) {
		deviceAddress = macAddress;
		commandQueue = queue;
		callback = cb;
		connect();
	}

	/**
	 * Not synchronized; intended to be called from one thread.
	 */
	public static GattSessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new GattSessionManager(context);
		}
		return instance;
	}

}
