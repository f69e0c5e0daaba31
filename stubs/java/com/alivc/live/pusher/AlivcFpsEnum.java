/*
 * Stand-in for the Aliyun live pusher SDK's AlivcFpsEnum: only the frame rate the pusher view selects.
 * Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

public enum AlivcFpsEnum { FPS_25 }
