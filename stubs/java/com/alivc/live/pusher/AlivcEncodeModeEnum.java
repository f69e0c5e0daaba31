/*
 * Stand-in for the Aliyun live pusher SDK's AlivcEncodeModeEnum: only the encode mode the pusher view selects.
 * Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

public enum AlivcEncodeModeEnum { Encode_MODE_HARD }
