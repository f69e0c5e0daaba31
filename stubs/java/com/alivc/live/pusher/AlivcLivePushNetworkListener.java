/*
 * Stand-in for the Aliyun live pusher SDK's AlivcLivePushNetworkListener; the stand-in pusher
 * never calls it. Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

public interface AlivcLivePushNetworkListener {
    void onNetworkPoor(AlivcLivePusher pusher);
    void onNetworkRecovery(AlivcLivePusher pusher);
    void onReconnectStart(AlivcLivePusher pusher);
    void onConnectFail(AlivcLivePusher pusher);
    void onReconnectFail(AlivcLivePusher pusher);
    void onSendDataTimeout(AlivcLivePusher pusher);
    void onConnectionLost(AlivcLivePusher pusher);
    void onReconnectSucceed(AlivcLivePusher pusher);
    String onPushURLAuthenticationOverdue(AlivcLivePusher pusher);
    void onSendMessage(AlivcLivePusher pusher);
    void onPacketsLost(AlivcLivePusher pusher);
    void onPushURLTokenWillExpire(AlivcLivePusher pusher);
    void onPushURLTokenExpired(AlivcLivePusher pusher);
}
