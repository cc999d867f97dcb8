// Stand-in for TapTap anti-addiction (the service is not part of this project): startup answers the
// registered callback with 500 (allowed to play), exit with 1000 (exited).
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

public class TapTapCompliance {
    private static TapTapComplianceCallback callback;

    public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
        callback = complianceCallback;
    }

    public static void startup(Activity activity, String userId) {
        Log.d("TapTapCompliance", "startup userId=" + userId);
        answer(500);
    }

    public static void exit() {
        answer(1000);
    }

    private static void answer(int code) {
        if (callback != null) {
            callback.onComplianceResult(code, new HashMap<>());
        }
    }
}
