/*
 * Stand-in for the Aliyun live pusher SDK's AlivcLivePushStatsInfo: the four figures the pusher
 * view reads. Plain: nothing creates one; reached only past the licence check.
 */
package com.alivc.live.pusher;

public class AlivcLivePushStatsInfo {
    public int videoEncodingWidth;
    public int videoEncodingHeight;
    public int videoUploadFps;
    public int videoUploadBitrate;
}
