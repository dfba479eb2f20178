package com.fenvevik.devicesync.command;

import android.content.Context;

import com.fenvevik.devicesync.model.CompletionListener;
import com.fenvevik.devicesync.model.OneTouchDevice;

/**
 * A request waiting on the manager's stack: the device it targets, the caller's context and the
 * listener that gets its result.
 *
 * @param <T> the result type the listener receives.
 */
public abstract class Command<T> {
    private final Context context;
    private final OneTouchDevice device;
    private final CompletionListener<T> listener;
    private final CommandType commandType;
    /**
     * Starts as PENDING. Only setState changes it, and no transition is checked here.
     */
    private CommandState state = CommandState.PENDING;

    /**
     * Protected, so only subclasses create commands, each fixing its type and its result type T.
     * No argument is checked for null.
     */
    protected Command(Context context, OneTouchDevice device, CompletionListener<T> listener, CommandType commandType) {
        this.context = context;
        this.device = device;
        this.listener = listener;
        this.commandType = commandType;
    }

    public Context getContext() {
        return context;
    }

    public OneTouchDevice getDevice() {
        return device;
    }

    public CompletionListener<T> getListener() {
        return listener;
    }

    public CommandState getState() {
        return state;
    }

    public void setState(CommandState state) {
        this.state = state;
    }

    public CommandType getCommandType() {
        return commandType;
    }
}
