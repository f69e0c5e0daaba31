/*
 * Stand-in for the Aliyun live pusher SDK's AlivcLivePushLogLevel: only the log level the pusher view selects.
 * Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

public enum AlivcLivePushLogLevel { AlivcLivePushLogLevelNone }
