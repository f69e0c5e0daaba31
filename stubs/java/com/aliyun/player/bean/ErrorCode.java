/*
 * Stand-in for the Aliyun player SDK's error code carried by ErrorInfo. Plain; reached only past
 * the licence check.
 */
package com.aliyun.player.bean;

public class ErrorCode {
    public int getValue() { return 0; }
}
