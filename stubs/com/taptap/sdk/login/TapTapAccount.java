// Stand-in for a signed-in TapTap account (the sign-in service is not part of this project).
package com.taptap.sdk.login;

public class TapTapAccount {
    private final String openId;
    private final String unionId;

    public TapTapAccount(String openId, String unionId) {
        this.openId = openId;
        this.unionId = unionId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }
}
