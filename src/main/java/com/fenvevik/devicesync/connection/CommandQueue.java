package com.fenvevik.devicesync.connection;

import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.protocol.command.impl.DieIdCommand;
import com.fenvevik.devicesync.protocol.command.impl.EnablePremiumModeCommand;
import com.fenvevik.devicesync.connection.frame.Frame;
import com.fenvevik.devicesync.connection.frame.RequestFrame;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;

import java.util.LinkedList;

/**
 * Manages the set of commands that are going to be executed in the order they will be executed.
 */
final class CommandQueue {

	private final OneTouchDeviceType deviceType;
	private LinkedList<AbstractCommand> queue = new LinkedList<AbstractCommand>();
	private final AbstractCommand[] commands;
	private AbstractCommand currentCommand;

	/**
	 * Constructor
	 * @param cmds is the commands that are to be executed
	 * @param deviceType is the device
	 */
	private CommandQueue(AbstractCommand[] cmds, OneTouchDeviceType deviceType) {
		commands = cmds;
		this.deviceType = deviceType;
		initQueue();
		// The constructor caches the first command so peekCommand has a value even after the queue
		// empties.
		peekCommand(); // queue up the first command
	}

	/**
	 * Sets the device type on each command, resets its packet and data state and fills the queue.
	 */
	private void initQueue() {
		boolean isWriteCommands = false;
		for (AbstractCommand aCommand : commands) {
			aCommand.setDeviceType(deviceType);
			RequestFrame packet = aCommand.getPacket();
			if (packet != null) {
				// Packet and frame counters are reset so commands reused from an earlier run start
				// from their first segment.
				packet.resetReceivedCount();
				packet.rewind();
			} 
			Frame frame = aCommand.getData();
			if (frame != null) {
				frame.resetReceivedCount();
			} 
			// The die id and premium mode commands are added only once, before the first write
			// command; a read-only list never gets them.
			if (!isWriteCommands && aCommand.isWrite()) {
				// Before the first write command, read the die id and enable premium mode.
				queue.add(new DieIdCommand());
				queue.add(new EnablePremiumModeCommand());
				isWriteCommands = true;
			}
			queue.add(aCommand); // queue in command order after that
		}
	}

	/**
	 * @return the next command in the queue without removing it.  If it is done returns the last command.
	 */
	AbstractCommand peekCommand() {
		// Once the queue is empty the last command seen is returned, so callers never get null
		// after the first command.
		if (!queue.isEmpty()) {
			currentCommand = queue.peek();
		}
		return currentCommand;
	}

	/**
	 * Returns true if the queue is empty.
	 * @return if the queue is empty.
	 */
	boolean isDone() {
		return queue.isEmpty();
	}

	/**
	 * Pop the current item off the queue.
	 */
	void advance() {
		// Advancing an empty queue does nothing.
		if (!queue.isEmpty()) {
			queue.remove();
		}
	}

	/**
	 * Used to create a queue using the builder pattern.
	 */
	static final class Builder {
		private OneTouchDeviceType deviceType;
		private AbstractCommand[] commands;

		Builder setDeviceType(OneTouchDeviceType deviceType) {
			this.deviceType = deviceType;
			return this;
		}

		Builder setCommands(AbstractCommand... commands) {
			this.commands = commands;
			return this;
		}

		CommandQueue build() {
			return new CommandQueue(commands, deviceType);
		}
	}

	/**
	 * Creates a builder for a queue.
	 * @return the new builder
	 */
	public static Builder builder() {
		return new Builder();    
	}
	
}
