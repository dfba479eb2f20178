/*
 * Checked exception with no fields or messages of its own.
 */
package com.fenvevik.devicesync.exception;

@SuppressWarnings("WeakerAccess")
public class SyncException extends Exception {
}
