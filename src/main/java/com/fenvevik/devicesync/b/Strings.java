/*
 * Declares the native method that returns the string table that StringKey indexes.
 */
package com.fenvevik.devicesync.b;

final class Strings {
  public static native String[] get();
}
