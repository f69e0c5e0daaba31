/*
 * Stand-in for the Aliyun live pusher SDK's AlivcLivePusher: takes the config, listeners and mute
 * setting it is given and does nothing with them. Plain, does no preview or pushing; reached only
 * past the licence check.
 */
package com.alivc.live.pusher;

import android.content.Context;
import android.widget.FrameLayout;

public class AlivcLivePusher {
    public void init(Context context, AlivcLivePushConfig value) { }
    public void setLivePushInfoListener(AlivcLivePushInfoListener listener) { }
    public void setLivePushErrorListener(AlivcLivePushErrorListener listener) { }
    public void setLivePushNetworkListener(AlivcLivePushNetworkListener listener) { }
    public void setMute(boolean value) { }

    public void startPreview(Context context, FrameLayout view, boolean mirror) { }
    public void stopPreview() { }
    public void startPush(String url) { }
    public void stopPush() { }
    public void switchCamera() { }
    public void destroy() { }
}
