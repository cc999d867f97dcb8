// Stand-in for the TapTap SDK's entry (the sign-in service is not part of this project): it records
// that the SDK is set up, which the sign-in stand-in asks.
package com.taptap.sdk.core;

import android.content.Context;
import android.util.Log;

public class TapTapSdk {
    private static TapTapSdkOptions options;

    public static void init(Context context, TapTapSdkOptions sdkOptions) {
        options = sdkOptions;
        Log.d("TapTapSdk", "init clientId=" + sdkOptions.clientId + " region=" + sdkOptions.region);
    }

    public static boolean isInitialized() {
        return options != null;
    }
}
