/*
 * Stand-in for the Aliyun live pusher SDK's AlivcVideoEncodeGopEnum: only the GOP length the pusher view selects.
 * Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

public enum AlivcVideoEncodeGopEnum { GOP_ONE }
