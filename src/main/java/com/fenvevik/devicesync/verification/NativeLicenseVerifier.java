/*
 * Declares a native static boolean method taking a Context and AssetManager, implemented outside
 * Java.
 */
package com.fenvevik.devicesync.verification;

import android.content.Context;
import android.content.res.AssetManager;

final class NativeLicenseVerifier {

  public static native boolean b(Context context, AssetManager assetManager);

}
