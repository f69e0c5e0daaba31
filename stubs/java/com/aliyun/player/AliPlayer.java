/*
 * Stand-in for the Aliyun player SDK's AliPlayer: keeps the listeners and settings it is given and
 * otherwise does nothing. Plain, does no playback; reached only past the licence check.
 */
package com.aliyun.player;

import android.view.Surface;

import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.source.UrlSource;

public class AliPlayer {
    private Surface surface;
    private UrlSource source;
    private boolean hardwareDecoder;
    private IPlayer.ScaleMode scaleMode;
    private IPlayer.OnInfoListener infoListener;
    private IPlayer.OnNetworkStatsListener networkStatsListener;
    private IPlayer.OnAVNotSyncStatusListener avNotSyncStatusListener;
    private IPlayer.OnReportEventListener reportEventListener;
    private IPlayer.OnPreparedListener preparedListener;
    private IPlayer.OnRenderingStartListener renderingStartListener;
    private IPlayer.OnErrorListener errorListener;
    private IPlayer.OnCompletionListener completionListener;
    private IPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    private IPlayer.OnLoadingStatusListener loadingStatusListener;

    public void enableHardwareDecoder(boolean enabled) { hardwareDecoder = enabled; }
    public void setScaleMode(IPlayer.ScaleMode mode) { scaleMode = mode; }
    public void setSurface(Surface value) { surface = value; }
    public void setDataSource(UrlSource value) { source = value; }

    public void setOnInfoListener(IPlayer.OnInfoListener listener) { infoListener = listener; }
    public void setOnNetworkStatsListener(IPlayer.OnNetworkStatsListener listener) { networkStatsListener = listener; }
    public void setOnAVNotSyncStatusListener(IPlayer.OnAVNotSyncStatusListener listener) { avNotSyncStatusListener = listener; }
    public void setOnReportEventListener(IPlayer.OnReportEventListener listener) { reportEventListener = listener; }
    public void setOnPreparedListener(IPlayer.OnPreparedListener listener) { preparedListener = listener; }
    public void setOnRenderingStartListener(IPlayer.OnRenderingStartListener listener) { renderingStartListener = listener; }
    public void setOnErrorListener(IPlayer.OnErrorListener listener) { errorListener = listener; }
    public void setOnCompletionListener(IPlayer.OnCompletionListener listener) { completionListener = listener; }
    public void setOnVideoSizeChangedListener(IPlayer.OnVideoSizeChangedListener listener) { videoSizeChangedListener = listener; }
    public void setOnLoadingStatusListener(IPlayer.OnLoadingStatusListener listener) { loadingStatusListener = listener; }

    public void prepare() { }
    public void start() { }
    public void pause() { }
    public void surfaceChanged() { }
    public void releaseAsync() { }

    public Object getOption(IPlayer.Option option) { return null; }
    public MediaInfo getMediaInfo() { return null; }
}
