/*
 * Fixed SDK error codes, each paired with a short Chinese description: network error, parameter or
 * internal error, and unknown error, numbered downward from -1000.
 */
package com.tapsdk.tapad.constants;

public enum ErrorCodeEnum {
    COMMON_NET_ERROR(-1000, "网络错误"),
    COMMON_PARAM_INTERERROR(-1001, "参数或内部错误"),
    COMMON_UNKOWN_ERROR(-1002, "未知错误");

    private final int code;
    private final String desc;

    ErrorCodeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
