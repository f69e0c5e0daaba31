/*
 * Stand-in for the Aliyun live pusher SDK's AlivcLivePushErrorListener; the stand-in pusher never
 * calls it. Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

public interface AlivcLivePushErrorListener {
    void onSystemError(AlivcLivePusher pusher, AlivcLivePushError error);
    void onSDKError(AlivcLivePusher pusher, AlivcLivePushError error);
}
