/*
 * Stand-in for the Aliyun live pusher SDK's AlivcResolutionEnum: only the resolution the pusher view selects.
 * Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

public enum AlivcResolutionEnum { RESOLUTION_720P }
