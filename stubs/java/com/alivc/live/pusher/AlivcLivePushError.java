/*
 * Stand-in for the Aliyun live pusher SDK's AlivcLivePushError: only the error the pusher view
 * singles out; its code reads 0. Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

public enum AlivcLivePushError {
    ALIVC_PUSHER_ERROR_SDK_PUSH_RTS_DOWN_TO_RTMP;

    public int getCode() { return 0; }
}
