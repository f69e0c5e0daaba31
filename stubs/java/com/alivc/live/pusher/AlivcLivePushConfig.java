/*
 * Stand-in for the Aliyun live pusher SDK's AlivcLivePushConfig: keeps the settings it is given.
 * Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

import com.alivc.live.annotations.AlivcLiveMode;

public class AlivcLivePushConfig {
    private AlivcLiveMode livePushMode;
    private boolean enableRTSForInteractiveMode;
    private boolean h5CompatibleMode;
    private AlivcResolutionEnum resolution;
    private AlivcFpsEnum fps;
    private AlivcVideoEncodeGopEnum videoEncodeGop;
    private AlivcEncodeType videoEncodeType;
    private AlivcEncodeModeEnum videoEncodeMode;
    private int targetVideoBitrate;
    private int minVideoBitrate;
    private int initialVideoBitrate;
    private boolean enableBitrateControl;
    private int bFrames;
    private AlivcPreviewOrientationEnum previewOrientation;
    private int connectRetryCount;
    private int connectRetryInterval;

    public void setLivePushMode(AlivcLiveMode value) { livePushMode = value; }
    public void setEnableRTSForInteractiveMode(boolean value) { enableRTSForInteractiveMode = value; }
    public void setH5CompatibleMode(boolean value) { h5CompatibleMode = value; }
    public void setResolution(AlivcResolutionEnum value) { resolution = value; }
    public void setFps(AlivcFpsEnum value) { fps = value; }
    public void setVideoEncodeGop(AlivcVideoEncodeGopEnum value) { videoEncodeGop = value; }
    public void setVideoEncodeType(AlivcEncodeType value) { videoEncodeType = value; }
    public void setVideoEncodeMode(AlivcEncodeModeEnum value) { videoEncodeMode = value; }
    public void setTargetVideoBitrate(int value) { targetVideoBitrate = value; }
    public void setMinVideoBitrate(int value) { minVideoBitrate = value; }
    public void setInitialVideoBitrate(int value) { initialVideoBitrate = value; }
    public void setEnableBitrateControl(boolean value) { enableBitrateControl = value; }
    public void setBFrames(int value) { bFrames = value; }
    public void setPreviewOrientation(AlivcPreviewOrientationEnum value) { previewOrientation = value; }
    public void setConnectRetryCount(int value) { connectRetryCount = value; }
    public void setConnectRetryInterval(int value) { connectRetryInterval = value; }
}
