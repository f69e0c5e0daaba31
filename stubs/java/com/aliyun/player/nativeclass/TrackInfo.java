/*
 * Stand-in for the Aliyun player SDK's TrackInfo: its getters return null or 0. Plain; reached
 * only past the licence check.
 */
package com.aliyun.player.nativeclass;

public class TrackInfo {
    public enum Type { TYPE_VIDEO }

    public Type getType() { return null; }

    public int getVideoBitrate() { return 0; }
}
