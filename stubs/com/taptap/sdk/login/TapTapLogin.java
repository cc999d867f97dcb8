// Stand-in for TapTap sign-in. There is no TapTap app or sign-in page here: it signs in the account a run
// or a test has handed it with setAccount, and answers onCancel, as a user who closes the page, without one.
package com.taptap.sdk.login;

import android.app.Activity;
import android.util.Log;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.Arrays;

public class TapTapLogin {
    private static TapTapAccount account;

    public static void setAccount(TapTapAccount signedIn) {
        account = signedIn;
    }

    @SuppressWarnings("unchecked")
    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback callback) {
        Log.d("TapTapLogin", "loginWithScopes " + Arrays.toString(scopes));
        if (!TapTapSdk.isInitialized()) {
            callback.onFail(new TapTapException("TapTapSdk.init has not been called"));
        } else if (account == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(account);
        }
    }
}
