/*
 * Stand-in for the Aliyun live pusher SDK's AlivcLivePusher: keeps the config, listeners and mute
 * setting it is given and otherwise does nothing. Plain, does no preview or pushing; reached only
 * past the licence check.
 */
package com.alivc.live.pusher;

import android.content.Context;
import android.widget.FrameLayout;

public class AlivcLivePusher {
    private AlivcLivePushConfig config;
    private AlivcLivePushInfoListener infoListener;
    private AlivcLivePushErrorListener errorListener;
    private AlivcLivePushNetworkListener networkListener;
    private boolean muted;

    public void init(Context context, AlivcLivePushConfig value) { config = value; }
    public void setLivePushInfoListener(AlivcLivePushInfoListener listener) { infoListener = listener; }
    public void setLivePushErrorListener(AlivcLivePushErrorListener listener) { errorListener = listener; }
    public void setLivePushNetworkListener(AlivcLivePushNetworkListener listener) { networkListener = listener; }
    public void setMute(boolean value) { muted = value; }

    public void startPreview(Context context, FrameLayout view, boolean mirror) { }
    public void stopPreview() { }
    public void startPush(String url) { }
    public void stopPush() { }
    public void switchCamera() { }
    public void destroy() { }
}
