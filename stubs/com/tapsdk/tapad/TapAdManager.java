// Stand-in for the ad SDK's manager (the ad service is not part of this project).
package com.tapsdk.tapad;

import android.content.Context;

public class TapAdManager {
    private static final TapAdManager MANAGER = new TapAdManager();

    public static TapAdManager get() {
        return MANAGER;
    }

    public TapAdNative createAdNative(Context context) {
        return new TapAdNative(context);
    }
}
