/*
 * Stand-in for the Aliyun live pusher SDK's AlivcPreviewOrientationEnum: only the orientations the pusher view selects.
 * Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

public enum AlivcPreviewOrientationEnum { ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE_HOME_RIGHT }
