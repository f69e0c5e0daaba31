/*
 * Stand-in for the Aliyun live pusher SDK's AlivcLivePushConfig: takes the settings and ignores them.
 * Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

import com.alivc.live.annotations.AlivcLiveMode;

/**
 * Each setter in this stub ignores its argument, unlike the SDK config, which keeps the settings
 * for the pusher's init.
 */
public class AlivcLivePushConfig {
    public void setLivePushMode(AlivcLiveMode value) { }
    public void setEnableRTSForInteractiveMode(boolean value) { }
    public void setH5CompatibleMode(boolean value) { }
    public void setResolution(AlivcResolutionEnum value) { }
    public void setFps(AlivcFpsEnum value) { }
    public void setVideoEncodeGop(AlivcVideoEncodeGopEnum value) { }
    public void setVideoEncodeType(AlivcEncodeType value) { }
    public void setVideoEncodeMode(AlivcEncodeModeEnum value) { }
    public void setTargetVideoBitrate(int value) { }
    public void setMinVideoBitrate(int value) { }
    public void setInitialVideoBitrate(int value) { }
    public void setEnableBitrateControl(boolean value) { }
    public void setBFrames(int value) { }
    public void setPreviewOrientation(AlivcPreviewOrientationEnum value) { }
    public void setConnectRetryCount(int value) { }
    public void setConnectRetryInterval(int value) { }
}
