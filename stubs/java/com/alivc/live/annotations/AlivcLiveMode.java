/*
 * Stand-in for the Aliyun live pusher SDK's AlivcLiveMode: only the mode the pusher view selects.
 * Plain; reached only past the licence check.
 */
package com.alivc.live.annotations;

public enum AlivcLiveMode { AlivcLiveInteractiveMode }
