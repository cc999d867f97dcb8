// Stand-in for the ad SDK's device-data controller (the ad service is not part of this project).
package com.tapsdk.tapad;

public interface TapAdCustomController {
    boolean isCanUseLocation();

    boolean isCanUseAndroidId();

    String getDevOaid();

    boolean alist();

    boolean isCanUseWriteExternal();

    boolean isCanUsePhoneState();

    boolean isCanUseWifiState();
}
