/*
 * Stand-in for the Aliyun live pusher SDK's AlivcLivePushInfoListener; the stand-in pusher never
 * calls it. Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

public interface AlivcLivePushInfoListener {
    void onPreviewStarted(AlivcLivePusher pusher);
    void onFirstFramePreviewed(AlivcLivePusher pusher);
    void onPreviewStopped(AlivcLivePusher pusher);
    void onPushStarted(AlivcLivePusher pusher);
    void onFirstFramePushed(AlivcLivePusher pusher);
    void onPushPaused(AlivcLivePusher pusher);
    void onPushResumed(AlivcLivePusher pusher);
    void onPushStopped(AlivcLivePusher pusher);
    void onPushRestarted(AlivcLivePusher pusher);
    void onPushStatistics(AlivcLivePusher pusher, AlivcLivePushStatsInfo stats);
    void onAdjustBitrate(AlivcLivePusher pusher, int current, int target);
    void onAdjustFps(AlivcLivePusher pusher, int current, int target);
    void onDropFrame(AlivcLivePusher pusher, int count, int total);
}
