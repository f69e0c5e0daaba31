/*
 * Stand-in for the Aliyun player SDK's AliPlayer: takes the listeners and settings it is given and
 * does nothing with them. Plain, does no playback; reached only past the licence check.
 */
package com.aliyun.player;

import android.view.Surface;

import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.source.UrlSource;

/**
 * Every method here has an empty body and both getters return null, unlike the SDK player, which
 * plays its source and calls the listeners set on it.
 */
public class AliPlayer {
    public void enableHardwareDecoder(boolean enabled) { }
    public void setScaleMode(IPlayer.ScaleMode mode) { }
    public void setSurface(Surface value) { }
    public void setDataSource(UrlSource value) { }

    public void setOnInfoListener(IPlayer.OnInfoListener listener) { }
    public void setOnNetworkStatsListener(IPlayer.OnNetworkStatsListener listener) { }
    public void setOnAVNotSyncStatusListener(IPlayer.OnAVNotSyncStatusListener listener) { }
    public void setOnReportEventListener(IPlayer.OnReportEventListener listener) { }
    public void setOnPreparedListener(IPlayer.OnPreparedListener listener) { }
    public void setOnRenderingStartListener(IPlayer.OnRenderingStartListener listener) { }
    public void setOnErrorListener(IPlayer.OnErrorListener listener) { }
    public void setOnCompletionListener(IPlayer.OnCompletionListener listener) { }
    public void setOnVideoSizeChangedListener(IPlayer.OnVideoSizeChangedListener listener) { }
    public void setOnLoadingStatusListener(IPlayer.OnLoadingStatusListener listener) { }

    public void prepare() { }
    public void start() { }
    public void pause() { }
    public void surfaceChanged() { }
    public void releaseAsync() { }

    public Object getOption(IPlayer.Option option) { return null; }
    public MediaInfo getMediaInfo() { return null; }
}
