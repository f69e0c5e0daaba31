/*
 * Stand-in for the Aliyun player SDK's IPlayer: only the option and scale-mode enums and the
 * listener interfaces that the player view uses. Plain; reached only past the licence check.
 */
package com.aliyun.player;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.NetworkStats;

import java.util.Map;

public interface IPlayer {
    enum Option { RenderFPS, VideoBitrate, AudioBitrate, DownloadBitrate }

    enum ScaleMode { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    interface OnInfoListener { void onInfo(InfoBean info); }

    interface OnNetworkStatsListener { void onNetworkStats(NetworkStats stats); }

    interface OnAVNotSyncStatusListener {
        void onAVNotSyncStart(int state);
        void onAVNotSyncEnd();
    }

    interface OnReportEventListener { void onReportEvent(Map<String, String> event); }

    interface OnPreparedListener { void onPrepared(); }

    interface OnRenderingStartListener { void onRenderingStart(); }

    interface OnErrorListener { void onError(ErrorInfo error); }

    interface OnCompletionListener { void onCompletion(); }

    interface OnVideoSizeChangedListener { void onVideoSizeChanged(int width, int height); }

    interface OnLoadingStatusListener {
        void onLoadingBegin();
        void onLoadingEnd();
        void onLoadingProgress(int percent, float kbps);
    }
}
