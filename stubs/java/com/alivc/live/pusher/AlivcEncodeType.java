/*
 * Stand-in for the Aliyun live pusher SDK's AlivcEncodeType: only the encode type the pusher view selects.
 * Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

public enum AlivcEncodeType { Encode_TYPE_H264 }
