package com.fenvevik.devicesync.connection;

import android.content.Context;

import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.protocol.command.impl.GlucoseRecordCounterCommand;
import com.fenvevik.devicesync.protocol.command.impl.TestCounterCommand;
import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.logging.LogManager;
import com.fenvevik.devicesync.b.StringKey;
import com.fenvevik.devicesync.model.CompletionDispatcher;
import com.fenvevik.devicesync.model.OneTouchDevice;

/**
 * <p/>
 * Connects to an instance of OneTouchDevice and reads its glucose record counter and its
 * test counter.
 */
public final class GlucoseCounterOperation extends DeviceOperation<GlucoseCounterOperation.Counters> {
	
	/**
	 * Both counts stay 0 if their command never returns data.
	 */
	private int testCount;
	private int recordCount;

	/**
	 * Constructor
	 *
	 * @param context to be used for property access
	 * @param dispatcher which should be signaled with the results of this operation
	 * @param device which the command should be issued to
	 */
	public GlucoseCounterOperation(
			Context context,
			CompletionDispatcher<Counters> dispatcher,
			OneTouchDevice device) {
		super(context, dispatcher, device);
		LogManager.getInstance().logDebug(context,
				StringKey.GLUCOSE_COUNTER_OPERATION_STARTED.getString());	
	}

	@Override
	void onStringRead(String result, DeviceCommand command) {}

	/**
	 * Each result is matched by command type; other types are ignored.
	 */
	@Override
	void onBytesRead(byte[] data, AbstractCommand command) {
		switch (command.getCommandType())
		{
		case READ_GLUCOSE_RECORD_COUNTER:
			GlucoseRecordCounterCommand recordCounterCommand = (GlucoseRecordCounterCommand)command;
			recordCount = recordCounterCommand.parseRecordCount(data);
			break;
		case READ_TEST_COUNTER:
			TestCounterCommand testCounterCommand = (TestCounterCommand)command;
			testCount = testCounterCommand.parseTestCount(data);
			break;
		default:
			break;
		}
		
	}

	/**
	 * Read-only commands, so no die id or premium mode commands are queued ahead of them.
	 */
	@Override
	AbstractCommand[] createCommands() {
		return new AbstractCommand[] {
				new GlucoseRecordCounterCommand(),
				new TestCounterCommand()
		};
	}

	@Override
	Counters buildResult() {
		return new Counters(recordCount, testCount);
	}
	
	/**
	 * Immutable result object holding the two counters as read.
	 */
	public final static class Counters {
		private final int recordCount;
		private final int testCount;
		
		Counters(int recordCount, int testCount) {
			this.recordCount = recordCount;
			this.testCount = testCount;
		}
		
		public int getRecordCount() {
			return recordCount;
		}
		
		public int getTestCount() {
			return testCount;
		}
	}
}
