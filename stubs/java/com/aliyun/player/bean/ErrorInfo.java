/*
 * Stand-in for the Aliyun player SDK's error given to OnErrorListener. Plain: nothing creates
 * one, as the stand-in player sends no events; reached only past the licence check.
 */
package com.aliyun.player.bean;

public class ErrorInfo {
    public ErrorCode getCode() { return null; }
}
