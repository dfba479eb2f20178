package com.fenvevik.devicesync.model;

/**
 * Receiver of the result of an operation. Implemented by
 * {@link CompletionDispatcher CompletionDispatchers}.
 *
 * @param <T> the result type.
 */

interface ResultCallback<T> {
}
